/*
 * Collects the code, message, details and parameter strings from an <error> element in a server
 * response, for callers to read after parsing. The constructor registers error and its four
 * children beneath the response state (1), and the end-of-element callback stores each child's
 * text as the child closes. Neither callback calls the base class, so the base handler's status,
 * settings, next-call and inbox handling is skipped and success() keeps its false default.
 */
package com.norbevia.mobile.xml;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

public class XMLFailureResponseHandler extends XMLResponseHandler
{
	// States
	private final static int STATE_ERROR_ELT		= 8;
	/**
	 * Numbering starts above the base handler's last state, 7, so these states cannot clash with
	 * it.
	 */
	private final static int STATE_ERROR_CODE		= 9;
	private final static int STATE_ERROR_MESSAGE	= 10;
	private final static int STATE_ERROR_DETAILS	= 11;
	private final static int STATE_ERROR_PARAM		= 12;
	
	// Error structure
	private int m_errorCode;
	private Vector m_errorParams;
	private String m_errorMessage;
	private String m_errorDetails;

	// Construction =====================================================
	public XMLFailureResponseHandler()
	{
		addStateTransition("error", 1, STATE_ERROR_ELT);
		addStateTransition("code", STATE_ERROR_ELT, STATE_ERROR_CODE);
		addStateTransition("param", STATE_ERROR_ELT, STATE_ERROR_PARAM);
		addStateTransition("message", STATE_ERROR_ELT, STATE_ERROR_MESSAGE);
		addStateTransition("details", STATE_ERROR_ELT, STATE_ERROR_DETAILS);
		
		// -1 means no usable code, and the field also stays -1 when the <code> text does not
		// parse.
		m_errorCode = -1;
	}
	
	// Error access =====================================================
	public int getErrorCode()
	{
		return m_errorCode;
	}

	public String getErrorMessage()
	{
		return m_errorMessage;
	}
	
	public String[] getErrorParams()
	{
		// With no <param> elements the vector is never created, so an empty array is returned
		// instead of null.
		if (m_errorParams == null)
		{
			return new String[0];
		}
	
		String[] ret = new String[m_errorParams.size()];
		for (int i = 0; i < m_errorParams.size(); i++)
		{
			ret[i] = (String) m_errorParams.elementAt(i);
		}
		return ret;
	} 
	
	public String getErrorDetails()
	{
		return m_errorDetails;
	}
	
	// Parsing handlers =================================================
	protected void onStateHandlerStartState(int state, Attributes attrs) throws SAXParseException
	{}
	
	protected void onStateHandlerEndState(int state, String characters) throws SAXParseException
	{
		switch (state)
		{
		case STATE_ERROR_CODE:
			try
			{
				m_errorCode = Integer.parseInt(characters);
			}
			catch (NumberFormatException ex)
			{
				// Integer.parseInt also throws this for null or for text such as "12a", so a
				// missing or malformed code reads as -1.
				m_errorCode = -1;
			}
			
			break;
			
		case STATE_ERROR_MESSAGE:
			m_errorMessage = characters;
			break;

		case STATE_ERROR_DETAILS:
			m_errorDetails = characters;
			break;

		case STATE_ERROR_PARAM:
			// Params are appended in document order and duplicates are kept, so two
			// <param>x</param> give {"x", "x"}.
			if (m_errorParams == null)
			{
				m_errorParams = new Vector();
			}
			m_errorParams.addElement(characters);
			break;
		}
		
	}
	
	protected void onStateHandlerInvalidElement(int state, String element) throws SAXParseException
	{}

}
