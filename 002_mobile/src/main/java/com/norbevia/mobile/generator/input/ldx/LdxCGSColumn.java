package com.norbevia.mobile.generator.input.ldx;

import java.util.HashMap;
import java.util.Map;

/**
 * Temporary storage for column related information
 */
public class LdxCGSColumn
{
	/**
	 * Fields are public and set directly by the parsing handlers.
	 */
	public String id    = null;
	public String context  = null;
	public String label = null;
	public String type  = null;
	public Map values   = null;	
	/**
	 * Add a value for the specified context.  If the context already has a value, the value is replaced with the new one.
	 */
	public void addValue( String contextId, String value )
	{
		if( values == null )
			values = new HashMap();

		// A null contextId is accepted as an ordinary key by HashMap.
		values.put( contextId, value );
	}

	/**
	 * Get the value for the specified context.
	 */
	public String getValue( String contextId )
	{
		if( values == null )
			return null;

		return (String) values.get( contextId );
	}
}
