/*
 * Copies drill-through choices from XML into a DrillContextParam by watching for selectOption
 * elements inside selectChoices. Only element starts matter: each selectOption's useValue and
 * displayValue attributes become one selection, while the empty overrides do nothing for invalid
 * elements and element ends.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.drill.DrillContextParam;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * Handles drill through options and turns them into selections
 */
public class XMLDrillThroughSelectionsHandler extends XMLStateHandler
{
	/**
	 * States 1 and 2 for selectChoices and selectOption; selectChoices itself is registered from
	 * state 0.
	 */
	protected static final int STATE_DRILL_SELECTCHOICES    = 1;
    protected static final int STATE_DRILL_SELECTOPTION     = 2;

	public XMLDrillThroughSelectionsHandler(DrillContextParam nameValue)
	{
		super(true);
		
		m_nameValue = nameValue;
				
        // selectOption is recognized only under selectChoices.
        addStateTransition("selectChoices", 0, STATE_DRILL_SELECTCHOICES);
        addStateTransition("selectOption",  STATE_DRILL_SELECTCHOICES, STATE_DRILL_SELECTOPTION);
	}

	/**
	 * Empty, so an unregistered element causes no action in this class.
	 */
	@Override
	protected void onStateHandlerInvalidElement(int state, String tagName) throws SAXParseException
	{

	}

	@Override
	protected void onStateHandlerEndState(int state, String characters) throws SAXParseException
	{

	}

	@Override
	protected void onStateHandlerStartState(int state, Attributes attrs) throws SAXParseException
	{
		switch ( state )
		{
	        case STATE_DRILL_SELECTOPTION:
                String useValue = attrs.getValue("useValue");
                String dispValue = attrs.getValue("displayValue");
                // An option without useValue, or a null target, is skipped; displayValue may be
                // null and is passed on as is.
                if (m_nameValue != null && useValue != null)
                	m_nameValue.addSelection(useValue, dispValue);
	        break;	        
	        
	        default:
			break;
		}
	}
	
	private final DrillContextParam m_nameValue;
}
