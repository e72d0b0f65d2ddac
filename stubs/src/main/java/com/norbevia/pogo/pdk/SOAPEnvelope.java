// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.SOAPEnvelope: a SOAP 1.1 envelope with the SOAP/XML Schema names used to type body elements, and access to a SOAP fault.
package com.norbevia.pogo.pdk;

import com.norbevia.pogo.pdk.common.Envelope;

import java.io.IOException;
import java.io.InputStream;

import org.dom4j.Element;
import org.dom4j.QName;

public class SOAPEnvelope extends Envelope
{
    public static final QName XSI_TYPE = new QName("type", NS_XSI);
    public static final QName XSI_NIL = new QName("nil", NS_XSI);
    public static final QName SOAP_ENC_ARRAYTYPE = new QName("arrayType", NS_SOAP_ENC);
    public static final String XSD_STRING = NS_XS.getPrefix() + ":string";
    public static final String SOAP_ENC_ARRAY = NS_SOAP_ENC.getPrefix() + ":Array";

    public SOAPEnvelope()
    {
        super();
    }

    public SOAPEnvelope(InputStream in) throws IOException
    {
        super(in);
    }

    /**
     * The Body element, or null when the message has none.
     */
    public Element getBody()
    {
        return document.getRootElement().element(QN_BODY);
    }

    /**
     * The Header element; one is added when a parsed message had none.
     */
    public Element getHeader()
    {
        Element root = document.getRootElement();
        Element header = root.element(QN_HEADER);
        if (header == null) {
            header = org.dom4j.DocumentHelper.createElement(QN_HEADER);
            root.content().add(0, header);
        }
        return header;
    }

    /**
     * Body/Fault, or null when the message is not a fault.
     */
    public Element getFault()
    {
        Element body = getBody();
        return body == null ? null : body.element(QN_FAULT);
    }

    /**
     * Body/Fault/detail, or null.
     */
    public Element getFaultDetail()
    {
        return child(getFault(), "detail");
    }

    public Element getEnvelope()
    {
        return document.getRootElement();
    }

    public org.dom4j.Document getAsDocument()
    {
        return document;
    }
}
