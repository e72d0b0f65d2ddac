/*
 * Reads the integer in a <renderStatus> element under the response and exposes it through
 * getRenderStatus, while the base class still handles the surrounding response.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.vm.VM;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

public class XMLRenderStatusHandler extends XMLResponseHandler
{
	private static final Class CLASS = XMLRenderStatusHandler.class;

	private final static int STATE_RENDER_STATUS		= 8;

	/**
	 * Stays 0 until a <renderStatus> that parses arrives.
	 */
	private int m_currentItem = 0;

	// Construction =====================================================
	public XMLRenderStatusHandler()
	{
		addStateTransition("renderStatus", 1, STATE_RENDER_STATUS);
	}

	// Render status access =============================================
	public int getRenderStatus()
	{
		return m_currentItem;
	}

	// Parsing handlers =================================================
	public void onStateHandlerStartState(int state, Attributes attrs) throws SAXParseException
	{
		super.onStateHandlerStartState(state, attrs);
	}

	public void onStateHandlerEndState(int state, String characters) throws SAXParseException
	{
		super.onStateHandlerEndState(state, characters);

		switch (state)
		{
			case STATE_RENDER_STATUS:
				// Got a renderStatus
				try
				{
					m_currentItem = Integer.parseInt(characters);
				}
				catch (Exception e)
				{
					// Text that does not parse, such as "done", is logged and the previous value
					// is kept, which is 0 at first.
					VM.log(CLASS, 3, "Can't parse render status. Got status: " + characters + " ", e);
				}
				break;
		}
	}

}
