package com.norbevia.mobile.xml;

import com.norbevia.mobile.common.CMIntSet;
import com.norbevia.mobile.vm.VM;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * XML response handler responsible for dealing with main encapsulation of
 * responses from the server/universe. This parser should be subclassed by
 * individual parsers to deal with results from their particular operations.
 * 
 */
public class XMLResponseHandler extends XMLStateHandler
{
	/**
	 * Base for the response handlers. Subclasses add their own states from 8 upward, after
	 * STATE_LAST, so their numbers never clash with these.
	 */
	private static Class		CLASS				= XMLResponseHandler.class;

	// States ===========================================================
	protected final static int	STATE_RESPONSE	= 1; 	// note: this is protected so subclasses can transition from it

	private final static int	STATE_SETTINGS	= 2;
	private final static int	STATE_SETTING	= 3;
	private final static int	STATE_NEXTCALL	= 4;
	private final static int	STATE_S2		= 5;
	private final static int	STATE_INBOX		= 6;
	private final static int	STATE_SCHEDULE	= 7;
	
	public final static int STATE_LAST		= STATE_SCHEDULE;

	// The resultant hashtable of settings.
	private Hashtable			settings		= null;

	// S2 content
	private CMIntSet			s2Inbox			= null;

	// The next call value.
	private int					nextCall		= -1;

	// The CAM ID if it exists for Schedule stuff
	private String				camID			= null;

	// The current setting being parsed.
	private String				currentSettingName;

	// Whether or not the server says the request was successful
	private boolean				success			= false;

	/**
	 * Public constructor. Use these objects to parse content from the server.
	 */
	public XMLResponseHandler()
	{
		// State 0 is the state before any element, so only a root response element is accepted.
		addStateTransition("response", 0, STATE_RESPONSE);
		addStateTransition("settings", STATE_RESPONSE, STATE_SETTINGS);
		addStateTransition("setting", STATE_SETTINGS, STATE_SETTING);
		addStateTransition("nextCall", STATE_RESPONSE, STATE_NEXTCALL);
		addStateTransition("s2", STATE_RESPONSE, STATE_S2);
		addStateTransition("inbox", STATE_S2, STATE_INBOX);
	}

	/**
	 * Returns a hashtable of settings requested on the server, keyed by
	 * setting name.
	 */
	public Hashtable getSettings()
	{
		return settings;
	}
	
	/**
	 * Returns the CMIntSet returned as part of the <s2> response. This object
	 * may be null if no <inbox> tag was found.
	 */
	public CMIntSet getS2Inbox()
	{
		return s2Inbox;
	}

	/**
	 * Suggested time until the next call should be made in seconds.
	 * 
	 * @return the next call time in seconds. Returns -1 if none was found.
	 */
	public int nextCallInSeconds()
	{
		return nextCall;
	}

	/**
	 * Returns a flag that notifies the consumer if the entire operation was
	 * considered a success by the server.
	 * 
	 * @return true if the request was a success, otherwise false.
	 */
	public boolean success()
	{
		return success;
	}

	/**
	 * Returns the s2 user returned by the operation.
	 */
	public String getS2User()
	{
		return camID;
	}

	protected void onStateHandlerStartState(int state, Attributes attrs) throws SAXParseException
	{
		switch (state)
		{
			case STATE_RESPONSE:
				// grab the status attribute and figure success or not
				String status = attrs.getValue("status");
				// With no status attribute, success keeps its earlier value, which starts as
				// false.
				if (status != null)
				{
					if (status.equals("success"))
					{
						success = true;
					}
					else
					{
						success = false;
					}
				}
				break;

			case STATE_NEXTCALL:
				// grab the next call time.
				// <code>seconds</code>
				try
				{
					String nxt = attrs.getValue("seconds");
					// If the seconds attribute is missing or not numeric, the error is logged and
					// nextCall keeps its earlier value, starting at -1.
					nextCall = Integer.parseInt(nxt);
				}
				catch (Exception e)
				{
					VM.log(CLASS, 3, e);
				}
				break;

			case STATE_SETTINGS:
				// Initialise the settings object.
				settings = new Hashtable();
				break;

			case STATE_SETTING:
				// Get the name of the setting
				currentSettingName = attrs.getValue("name");
				break;

			case STATE_S2:
				// Get the user.
				camID = attrs.getValue("user");
				break;
		}
	}

	protected void onStateHandlerEndState(int state, String characters) throws SAXParseException
	{
		switch (state)
		{
			case STATE_SETTING:
				// Got the value of the setting
				if (currentSettingName != null)
				{
					VM.log(CLASS, 1, currentSettingName + " = " + characters);
					// settings is only created by a settings element. Setting is reachable only
					// from that state, so the table is never null here.
					settings.put(currentSettingName, characters);
				}
				break;

			case STATE_INBOX:
				s2Inbox = CMIntSet.fromString(characters);
				break;
		}
	}

	/**
	 * Elements with no matching transition are ignored.
	 */
	protected void onStateHandlerInvalidElement(int state, String element) throws SAXParseException
	{
	}
}
