// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.Fault: a failure of a handler, turned into a SOAP fault envelope for the reply.
package com.norbevia.pogo.pdk;

import org.dom4j.Element;
import org.dom4j.QName;

public class Fault
{
    private final String message;
    private final Exception cause;

    public Fault(String message, Exception cause)
    {
        this.message = message;
        this.cause = cause;
    }

    /**
     * Body/SOAP-ENV:Fault with faultcode SOAP-ENV:Server, the message as faultstring, and a
     * detail/bus:exception holding severity "error" and one message/messageString per cause in
     * the chain.
     */
    public SOAPEnvelope generateEnvelope()
    {
        SOAPEnvelope envelope = new SOAPEnvelope();
        Element fault = envelope.getBody().addElement(new QName("Fault", envelope.getEnvelope().getNamespace()));
        fault.addElement("faultcode").setText(envelope.getEnvelope().getNamespacePrefix() + ":Server");
        fault.addElement("faultstring").setText(message == null ? "" : message);
        Element exception = fault.addElement("detail").addElement(new QName("exception", BIBusEnvelope.NS_BUS));
        exception.addElement("severity").setText("error");
        Element messages = exception.addElement("message");
        for (Throwable t = cause; t != null; t = t.getCause()) {
            messages.addElement("messageString").setText(t.toString());
        }
        return envelope;
    }
}
