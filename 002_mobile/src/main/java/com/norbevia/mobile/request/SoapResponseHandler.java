/*
 * Treats any successful XML reply that contains a SOAP envelope as an error and turns it into a
 * CMException. handle parses the envelope with SoapEnvelopeParser and never returns a request. A
 * SERVER_NOT_AVAILABLE fault, any other fault, a non-fault envelope and a parse or read failure
 * each end in an exception.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ICMXMLParserFactory;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.IXMLParser;

import java.io.IOException;

import org.xml.sax.SAXException;

public class SoapResponseHandler implements IRecoverableResponseHandler
{
	private final static String SIGNATURE = "<SOAP-ENV:Envelope"; //$NON-NLS-1$
	
	private final static Class CLASS = SoapResponseHandler.class;
	
	
	private ICMXMLParserFactory xmlParserFactory;
	
	public SoapResponseHandler(ICMXMLParserFactory xmlParserFactory)
	{
		this.xmlParserFactory = xmlParserFactory;
	}
	
	public boolean canHandle(IServerResponse response) throws CMException
	{
		// Only the start of the content type is checked, so a type followed by parameters such as
		// a charset still matches.
		if (response.getResponseCode() == 200
			&& response.getContentType().startsWith("text/xml") //$NON-NLS-1$
			&& response.responseBodyContains(SIGNATURE))
		{
			return true;
		} else {
			return false;
		}
	}

	
	public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException
	{		
		try 
		{
			IXMLParser xmlParser = xmlParserFactory.create();
			SoapEnvelopeParser envelopeParser = new SoapEnvelopeParser();
			envelopeParser.doParse(xmlParser, response.getInputStream());	

			if (envelopeParser.isFault())
			{
				String faultCode = envelopeParser.getFaultCode();
				if ( faultCode.equals("SERVER_NOT_AVAILABLE")) //$NON-NLS-1$
				{
					VM.log(CLASS, 2, "Server not available"); //$NON-NLS-1$
					throw new CMException(1159);
				} else {
					VM.log(CLASS, 2, "Received unknown faultcode " + faultCode + ", fault string '" + envelopeParser.getFaultString() + "'"); //$NON-NLS-1$
					// The unknown code is passed as the message argument, and the fault string is
					// passed alongside it.
					throw new CMException(1152, new String[]{faultCode}, envelopeParser.getFaultString());
				}
			} else {
				// A non-fault envelope and read or parse failures all map to 1157; they differ
				// only in message or cause.
				throw new CMException(1157, "received SOAP envelope"); //$NON-NLS-1$
			}
		} catch (SAXException ex) 
		{
			throw new CMException(1157, ex); 
		} catch (IOException ex)
		{
			throw new CMException(1157, ex); 
		}
	}
}
