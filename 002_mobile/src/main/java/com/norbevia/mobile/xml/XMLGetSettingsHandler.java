/*
 * Gathers name/value settings from <setting name="..."> elements placed directly under the
 * response into a table that getSettings returns. Both callbacks call the base class first, so the
 * base still parses the status, the next call and any nested <settings> block into its own table.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.vm.VM;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

public class XMLGetSettingsHandler extends XMLResponseHandler
{
	private static final Class CLASS = XMLGetSettingsHandler.class;

	private final static int STATE_SETTING			= 8;

	// Settings by name.
	protected Hashtable settings;
	
	protected String currentSettingName;
		
	// Construction =====================================================
	public XMLGetSettingsHandler()
	{
		addStateTransition("setting", 1, STATE_SETTING);
		
		settings = new Hashtable(); 
	}

	// Settings access ==================================================
	public Hashtable getSettings()
	{
		// Overrides the base getter, so callers get this table, which is empty rather than null
		// when no setting was found.
		return settings;
	}
	
	// Parsing handlers =================================================
	public void onStateHandlerStartState(int state, Attributes attrs) throws SAXParseException
	{
		super.onStateHandlerStartState(state, attrs);
		
		switch (state)
		{
		case STATE_SETTING:
			currentSettingName = attrs.getValue("name");
			break;
		}
	}

	public void onStateHandlerEndState(int state, String characters) throws SAXParseException
	{
		super.onStateHandlerEndState(state, characters);
		
		switch (state)
		{
		case STATE_SETTING:
			// A setting with no name attribute is dropped, and a repeated name keeps the last
			// value.
			if (currentSettingName != null)
			{
				VM.log(CLASS, 1, currentSettingName + " = " + characters);
				settings.put(currentSettingName, characters);
			}
			break;
		}
		
	}
}
