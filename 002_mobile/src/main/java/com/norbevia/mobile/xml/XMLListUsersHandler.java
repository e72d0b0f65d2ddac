package com.norbevia.mobile.xml;

import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

/**
 * Collects one attribute map per user. Attributes with empty values are dropped, so a key can be
 * absent from a map.
 */
public class XMLListUsersHandler extends XMLResponseHandler
{
	private final Vector users;
	
	private final static int STATE_USERS	= 8;
	private final static int STATE_USER		= 9;

	public XMLListUsersHandler()
	{
		addStateTransition("users", 1, STATE_USERS);
		addStateTransition("user", STATE_USERS, STATE_USER);
		
		users = new Vector();
	}
	
	// User list
	//
	// <response status='success'>
	//   <users>
	//     <user name='...' id='...' namespace='...'/>
	//   </users>
	// </response>
	public void onStateHandlerStartState(int state, Attributes attrs) throws SAXParseException
	{
		super.onStateHandlerStartState(state, attrs);
		
		switch (state)
		{
		case STATE_USERS:
			// A second users element replaces the earlier list rather than adding to it.
			users.removeAllElements(); // reset the users list
			break;
		case STATE_USER:
			Hashtable attrMap = new Hashtable();
			for (int i = 0; i < attrs.getLength(); i++)
			{
				String key = attrs.getQName(i);
				String value = attrs.getValue(i);
				
				if (key != null && value != null && value.length() > 0)
				{
					attrMap.put(key, value);
				}
			}
			
			// At this point the map has all the non-empty attributes.
			// Add this reference to the Vector.
			users.addElement(attrMap);
			break;
		}
	}

	/**
	 * This returns the live vector, so a later parse run with this handler changes it.
	 */
	public final Vector getUsers()
	{
		return users;
	}
}
