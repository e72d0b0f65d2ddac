/*
 * Parses a bus:parameters document and adds each item's name and type as a parameter of the target
 * in the DrillContextAndTarget supplied by the caller. All the work happens in the end callback:
 * the end of bus:name starts a new DrillTargetParam, the end of bus:type sets its type, and the
 * end of item passes the pair to the target.
 */
package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.drill.DrillContextAndTarget;
import com.norbevia.mobile.drill.DrillTargetParam;
import com.norbevia.mobile.xml.XMLStateHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

class XMLSourceContextHandler
		extends XMLStateHandler
{
	protected static final int STATE_PARAMETERS = 1;
	protected static final int STATE_ITEM = 2;
	protected static final int STATE_NAME = 3;
	protected static final int STATE_TYPE = 4;

	private final DrillContextAndTarget drillContextTarget;
	private DrillTargetParam nameType;
	
	public XMLSourceContextHandler (DrillContextAndTarget drillContextTarget)
	{
		super (true);

		this.drillContextTarget = drillContextTarget;
		addStateTransition ("bus:parameters",	0,					STATE_PARAMETERS);
		addStateTransition ("item",				STATE_PARAMETERS,	STATE_ITEM);
		addStateTransition ("bus:name",			STATE_ITEM,			STATE_NAME);
		addStateTransition ("bus:type",			STATE_ITEM,			STATE_TYPE);
	}

	protected void onStateHandlerStartState (int state, Attributes attributes)
			throws SAXParseException
	{
	}

	protected void onStateHandlerEndState (int state, String characters)
			throws SAXParseException
	{
		switch (state)
		{
			case STATE_ITEM:
			{
				drillContextTarget.getTarget().addParameter (nameType.getName(), nameType.getType());
				break;
			}
			case STATE_NAME:
			{
				// The holder is created here, so within an item bus:name must end before bus:type
				// for the type to land on it.
				nameType = new DrillTargetParam();
				nameType.setName(characters);
				break;
			}
			case STATE_TYPE:
			{
				nameType.setType(characters);
				break;
			}
		}
	}

	protected void onStateHandlerInvalidElement (int state, String name)
			throws SAXParseException
	{
	}
}
