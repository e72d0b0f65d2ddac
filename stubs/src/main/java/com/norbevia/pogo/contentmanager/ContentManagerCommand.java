// Stand-in for the dispatcher SDK class com.norbevia.pogo.contentmanager.ContentManagerCommand: one Content Manager request/response exchange over a dispatcher connection; subclasses build the body and read the reply.
package com.norbevia.pogo.contentmanager;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Tracking;
import com.norbevia.pogo.transport.DispatcherConnectionManager;
import com.norbevia.pogo.transport.FormRequestProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import org.dom4j.Element;
import org.dom4j.Namespace;

public abstract class ContentManagerCommand
{
    public static final Namespace BUS_NAMESPACE = BIBusEnvelope.NS_BUS;

    private final BIBusEnvelope requestEnvelope = new BIBusEnvelope();
    private boolean doTrustedRequest = false;
    private String serviceID;

    public ContentManagerCommand()
    {
    }

    /**
     * A trusted request is signed for the given service before it is sent.
     */
    public void setDoTrustedRequest(boolean doTrustedRequest, String serviceID)
    {
        this.doTrustedRequest = doTrustedRequest;
        this.serviceID = serviceID;
    }

    /**
     * Gives the request a session id (base name + process name) and a new request id.
     */
    protected void addSessionRequestIds(String sessionBaseName)
    {
        Element tracking = requestEnvelope.getTracking();
        Tracking tracker = Tracking.getInstance();
        tracker.setSessionContext(tracking, sessionBaseName + tracker.getRequestIDBaseName());
        tracker.setRequestContext(tracking);
    }

    /**
     * Builds the body with executeImpl, sends it to the Content Manager and hands the reply body
     * to handleResponseImpl. A SOAP fault in the reply gives a SoapFaultException; a failure to
     * send, sign or parse gives a CommandExecutionException.
     */
    public void execute() throws CommandExecutionException
    {
        executeImpl(requestEnvelope.getBody());

        final byte[] message;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            requestEnvelope.writeAsXML(out);
            message = doTrustedRequest ? CryptoFacility.signRequest(out.toByteArray(), serviceID) : out.toByteArray();
        } catch (IOException e) {
            throw new CommandExecutionException("The Content Manager request could not be written: " + e.getMessage(), e);
        } catch (GeneralSecurityException e) {
            throw new CommandExecutionException("The Content Manager request could not be signed: " + e.getMessage(), e);
        }

        ServerConnection connection = DispatcherConnectionManager.getContentManagerConnection();
        try {
            connection.addRequestHeader("SOAPAction", FormRequestProcessor.CONTENT_MANAGER_SERVICE);
            connection.setRequestContentType("text/xml; charset=utf-8");
            connection.setRequestBodySource(new MsgBodyGenerator() {
                public void writeBody(OutputStream os) throws IOException
                {
                    os.write(message);
                }

                public boolean rewind()
                {
                    return true;
                }
            });
            int status = connection.sendRequest(null);
            BIBusEnvelope responseEnvelope;
            try {
                responseEnvelope = new BIBusEnvelope(connection.getInputStream());
            } catch (IOException e) {
                connection.setBadInputStream();
                throw new CommandExecutionException("The Content Manager reply (HTTP " + status + " " + connection.getStatusText() + ") could not be read: " + e.getMessage(), e);
            }
            Element fault = responseEnvelope.getFault();
            if (fault != null) {
                Element detail = responseEnvelope.getFaultDetail();
                throw new SoapFaultException(fault.elementText("faultstring"), detail == null ? null : detail.asXML());
            }
            Element body = responseEnvelope.getBody();
            if (body == null) {
                throw new CommandExecutionException("The Content Manager reply has no SOAP Body");
            }
            handleResponseImpl(body);
        } catch (IOException e) {
            connection.setBadInputStream();
            throw new CommandExecutionException("The Content Manager request failed: " + e.getMessage(), e);
        } finally {
            connection.release();
        }
    }

    protected abstract void executeImpl(Element body) throws CommandExecutionException;

    protected abstract void handleResponseImpl(Element body) throws CommandExecutionException;
}
