/*
 * Accepts 200 text/xml responses whose body contains the failure status, then parses the body with
 * a fresh parser into a parse handler created once per instance. Each parse overwrites that
 * handler's results. handle either returns a copy of the request with h_CAM_action=logonAs as a
 * retry, or throws a CMException carrying the server's error code, parameters and details.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ICMXMLParserFactory;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.xml.IXMLParser;
import com.norbevia.mobile.xml.XMLFailureResponseHandler;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.xml.sax.SAXException;

/**
 * Handles failure responses in the mob.xml format.
 */
public class MobXmlFailureResponseHandler implements IRecoverableResponseHandler {
	
	private final String SIGNATURE = "<response status=\"failure\">";
	
	private final ICMXMLParserFactory xmlParserFactory;
	private final XMLFailureResponseHandler xmlResponseHandler;
	
	/**
	 * Instantiates a new MobXml failure response handler.
	 *
	 * @param xmlParserFactory the factory for creating the XML parsers
	 * to be used for parsing the responses
	 */
	public MobXmlFailureResponseHandler(ICMXMLParserFactory xmlParserFactory) {
		this.xmlParserFactory = xmlParserFactory;
		this.xmlResponseHandler = new XMLFailureResponseHandler();
	}
	
	public boolean canHandle(IServerResponse response) throws CMException {
		// Status and content type are checked first, so the body is searched only for 200 XML
		// responses.
		if( response.getResponseCode() != HttpURLConnection.HTTP_OK
			||
			!response.getContentType().equalsIgnoreCase("text/xml")
		) {
			return false;
		}
		
		if ( response.responseBodyContains(SIGNATURE)) {
			return true;
		}
		return false;
	}
	
	public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException {
		try {
			IXMLParser xmlParser;
			xmlParser = xmlParserFactory.create();
			xmlResponseHandler.doParse(xmlParser, response.getInputStream() );
			if( xmlResponseHandler.success() ) {
				// A success status here means this handler was picked for the wrong response,
				// which is reported as 1157.
				throw new CMException(1157,  "failure response handler was mistakenly given a successful response");
			}
			// Error 1112 always triggers a logonAs retry, with no check for an earlier attempt.
			if (xmlResponseHandler.getErrorCode() == 1112) {
				final IServerRequest newRequest = request.copy();
				newRequest.setArgument("h_CAM_action", "logonAs");
				return newRequest;
			}
			
			// Check if the CAM cookie is returned, and if it is prepare to retry
			// as anonymous
			else if (xmlResponseHandler.getErrorCode() == 1175 && 
					response.isAnonymousEnabled() &&
			        request.getArgument("h_CAM_action") == null) {
				// For 1175, the retry happens only when the cookie allows anonymous access and the
				// request has no h_CAM_action yet. A second 1175 after logonAs therefore falls
				// through to the throw instead of repeating.
				final IServerRequest newRequest = request.copy();
				newRequest.setArgument("h_CAM_action", "logonAs");
				return newRequest;
			}
			else {
				// Any other error code is passed to the caller with the server's own code,
				// parameters and details.
				throw new CMException( xmlResponseHandler.getErrorCode(),
						xmlResponseHandler.getErrorParams(),
						xmlResponseHandler.getErrorDetails() );
			}
		}
		catch( SAXException ex) {
			// Parser and stream errors both map to code 1157, the same code used for a misrouted
			// success response.
			throw new CMException(1157, ex);
		}
		catch( IOException ex) {
			throw new CMException(1157, ex);
		}
	}

}
