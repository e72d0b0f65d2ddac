// Stand-in for the common part of the BI bus SDK's Axis stubs: keeps the endpoint and headers and hands each call to the registered BIBusServer.
package com.norbevia.developer.schemas.bibus._3;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;

import org.apache.axis.client.Stub;
import org.apache.axis.message.SOAPHeaderElement;

public abstract class BIBusServiceStub extends Stub {
    private static final String NAMESPACE = "http://developer.norbevia.com/schemas/bibus/3/";
    private static final String HEADER_NAME = "biBusHeader";

    private final URL endpoint;
    private final String service;
    private BiBusHeader responseHeader;
    private Object[] responseAttachments;

    protected BIBusServiceStub(URL endpoint, String service) {
        this.endpoint = endpoint;
        this.service = service;
    }

    /**
     * Sends one call with the biBusHeader set on this stub (whatever its namespace) and keeps the
     * response header and attachments of the reply for getResponseHeader and getAttachments.
     */
    protected Object invoke(String method, Object... args) throws RemoteException {
        BIBusServer server = BIBusServer.registered();
        responseHeader = null;
        responseAttachments = null;
        if (server == null) {
            throw new RemoteException("no BI server at " + endpoint);
        }
        BIBusServer.Reply reply = server.invoke(endpoint, service, method, args, requestHeader());
        responseHeader = reply.getHeader();
        responseAttachments = reply.getAttachments();
        if (reply.getFault() != null) {
            throw reply.getFault();
        }
        return reply.getResult();
    }

    private BiBusHeader requestHeader() {
        for (SOAPHeaderElement header : getHeaders()) {
            if (HEADER_NAME.equals(header.getName())) {
                return (BiBusHeader) header.getObjectValue();
            }
        }
        return null;
    }

    /**
     * The biBusHeader of the last reply, or null before any reply or when it carried none.
     */
    public SOAPHeaderElement getResponseHeader(String namespace, String partName) {
        if (responseHeader == null || !NAMESPACE.equals(namespace) || !HEADER_NAME.equals(partName)) {
            return null;
        }
        return new ResponseHeaderElement(namespace, partName, responseHeader);
    }

    public SOAPHeaderElement[] getResponseHeaders() {
        if (responseHeader == null) {
            return new SOAPHeaderElement[0];
        }
        return new SOAPHeaderElement[] { new ResponseHeaderElement(NAMESPACE, HEADER_NAME, responseHeader) };
    }

    public Object[] getAttachments() {
        return responseAttachments;
    }

    /**
     * A received header whose value is already a bean, so no deserialisation context is needed.
     */
    private static class ResponseHeaderElement extends SOAPHeaderElement {
        ResponseHeaderElement(String namespace, String partName, BiBusHeader header) {
            super(namespace, partName, header);
        }

        /**
         * The requested type is ignored and the stored bean is returned as it is, whereas Axis
         * deserialises the header element's content into the type asked for.
         */
        public Object getValueAsType(QName type) {
            return getObjectValue();
        }
    }
}
