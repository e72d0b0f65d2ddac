/*
 * Adapts a SAX Attributes object to IBBLAttributes by forwarding each call; index lookups follow
 * SAX attribute order.
 */
package com.norbevia.mobile.server.bbl;

import org.xml.sax.Attributes;

public class BBLAttributes implements IBBLAttributes 
{
	private Attributes attributes;
	
	public BBLAttributes(Attributes attrs)
	{
		attributes = attrs;
	}

	@Override
	public String getQName(int index) 
	{
		return attributes.getQName(index);
	}

	@Override
	public String getValueWithKey(String key) 
	{
		// Looks the attribute up by qualified name; SAX returns null when it is absent.
		return attributes.getValue(key);
	}

	@Override
	public int getLength()
	{
		return attributes.getLength();
	}

	@Override
	public String getValueAtIndex(int index)
	{
		return attributes.getValue(index);
	}
}
