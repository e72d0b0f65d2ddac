/*
 * Extracts fault details from a SOAP response envelope by walking a fixed table of element
 * transitions from Envelope through Body and Fault down to faultcode and faultstring. Entering a
 * Fault element marks the reply as a fault, and the text of faultcode and faultstring is captured
 * when each element ends. Callers read the getters after doParse returns.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.xml.XMLStateHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

public class SoapEnvelopeParser extends XMLStateHandler
{
	private final static int STATE_ENVELOPE = 1;
	private final static int STATE_HEADER = 2;
	private final static int STATE_BODY = 3;
	private final static int STATE_FAULT = 4;
	private final static int STATE_FAULTCODE = 5;
	private final static int STATE_FAULTSTRING = 6;
	private boolean isFault = false;
	private String faultcode;
	private String faultstring;

	public SoapEnvelopeParser()
	{
		// State 0 is the document root. An element is tracked only under the parent state listed
		// here, so a faultcode found outside a Fault is not captured.
		addStateTransition("SOAP-ENV:Envelope", 0, STATE_ENVELOPE);
		addStateTransition("SOAP-ENV:Header", STATE_ENVELOPE, STATE_HEADER);
		addStateTransition("SOAP-ENV:Body", STATE_ENVELOPE, STATE_BODY);
		addStateTransition("SOAP-ENV:Fault", STATE_BODY, STATE_FAULT);
		addStateTransition("faultcode", STATE_FAULT, STATE_FAULTCODE);
		addStateTransition("faultstring", STATE_FAULT, STATE_FAULTSTRING);
	}
	
	boolean isFault()
	{
		return isFault;
	}
	
	String getFaultCode()
	{
		return faultcode;
	}
	
	String getFaultString()
	{
		return faultstring;
	}
	
	
	protected void onStateHandlerStartState(int state, Attributes attrs) throws SAXParseException
	{
		switch (state)
		{
		case STATE_FAULT:
			isFault = true;
			break;
		}
	}
	
	protected void onStateHandlerEndState(int state, String characters)
			throws SAXParseException 
	{
		switch (state)
		{
		case STATE_FAULTCODE:
			faultcode = characters;
			break;
		case STATE_FAULTSTRING:
			faultstring = characters;
			break;
		}
		
	}
	
	/**
	 * Invalid elements are ignored.
	 */
	protected void onStateHandlerInvalidElement(int state, String localName)
			throws SAXParseException 
	{
		
	}


}
