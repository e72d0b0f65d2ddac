package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIntSet;
import com.norbevia.mobile.common.ICMXMLParserFactory;
import com.norbevia.mobile.configuration.HashtableConfiguration;
import com.norbevia.mobile.event.IServerResponseListener;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.task.InvisibleTaskMonitor;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.IXMLParser;
import com.norbevia.mobile.xml.XMLResponseHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Handles successful mob.xml format responses.
 * <p>
 * Settings, the next call and S2 inbox items found in the response are
 * reported to the server response listener.
 */
public class MobXmlResponseHandler implements IRecoverableResponseHandler {

	private static final Class CLASS = MobXmlResponseHandler.class;
	
    /** a string that is always present in successful responses */
    public static final String SIGNATURE = "<response status=\"success\">";
	
    private final ICMXMLParserFactory xmlParserFactory;
    private final XMLResponseHandler xmlResponseHandler;
    private final IServerResponseListener serverResponseListener;
	
    /**
     * Instantiates a new mob.xml response handler
     *
     * @param responseListener the response listener to propagate next call, etc
     * to
     * @param xmlParserFactory the factory for creating XML parsers
     * @param xmlResponseHandler the parse handler to use in the XML parsers
     * for parsing mob.xml
     */
    public MobXmlResponseHandler(IServerResponseListener responseListener, ICMXMLParserFactory xmlParserFactory, XMLResponseHandler xmlResponseHandler) {
        this.xmlParserFactory = xmlParserFactory;
        this.xmlResponseHandler = xmlResponseHandler;
        this.serverResponseListener = responseListener;
    }
	
    public boolean canHandle(IServerResponse response) throws CMException {
        if (response.getResponseCode() != HttpURLConnection.HTTP_OK || !response.getContentType().equalsIgnoreCase("text/xml")) {
            return false;
        }

        if (response.responseBodyContains(SIGNATURE)) {
            return true;
        }
        return false;
    }

    public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException {
        try {
            final IXMLParser xmlParser = xmlParserFactory.create();
            xmlResponseHandler.doParse(xmlParser, response.getInputStream());
            // A body that passed the success signature check but does not parse as a success is
            // reported as 1157.
            if (!xmlResponseHandler.success()) {
                VM.log(CLASS, 0, "problem parsing response");
                throw new CMException(1157, "failed to parse response");
            }
            final Hashtable settings = xmlResponseHandler.getSettings();
            // The listener is only updated for values the response carries; missing values leave
            // its state as it was.
            if (settings != null) {
                serverResponseListener.setSettings(new HashtableConfiguration(settings));
            }

            final int nextCall = xmlResponseHandler.nextCallInSeconds();
            if (nextCall > 0) {
                // While a visible, uncancelled task is running, the next call is scheduled after 5
                // seconds instead of the server's interval. For example, a server value of 300 is
                // used only for invisible or cancelled tasks, or when no monitor is given.
                if (taskMonitor != null && !taskMonitor.isCancelled() && !(taskMonitor instanceof InvisibleTaskMonitor)) {
                    serverResponseListener.setNextCall(5);
                } 
                else {
                    serverResponseListener.setNextCall(nextCall);
                }
            }
            
			final CMIntSet s2Inbox = xmlResponseHandler.getS2Inbox();
			if( s2Inbox != null ) {
				serverResponseListener.setS2Inbox(s2Inbox);
			}
            
            // Null signals that handling is complete and no further request is needed.
            return null;
        }
        catch (SAXException ex) {
            throw new CMException(1157, ex);
        }
        catch (IOException ex) {
            throw new CMException(1157, ex);
        }
    }

}
