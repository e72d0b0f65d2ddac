/*
 * Serialises a map of audit values into a parameters XML fragment, one item element per key, with
 * each value wrapped in a CDATA section.
 */
package com.norbevia.mobile.server.auditlog;

import java.util.Iterator;
import java.util.Map;

public class MobileAuditIndicationLogDataBuilder implements IMobileAuditIndicationLogDataBuilder
{
	@Override
	public String buildLogDataXML(Map<String, String> logData)
	{
		StringBuilder logDataString = new StringBuilder("<parameters>");
		
		// Item order follows the map's iteration order, and for the HashMap the map builder
		// returns, that order is not fixed.
		Iterator<String> dataMapIterator = logData.keySet().iterator();
		while (dataMapIterator.hasNext())
		{
			String nextKey = dataMapIterator.next();
			String value = logData.get(nextKey);
			// Split any CDATA end marker so the value cannot close the section early
			if (value != null)
				value = value.replace("]]>", "]]]]><![CDATA[>");
			// Example: key userName with value a]]>b gives <item
			// name="userName"><![CDATA[a]]]]><![CDATA[>b]]></item>. A null value is formatted as
			// the text null. Keys are inserted as they are, and the map builders supply fixed
			// names.
			String itemElement = String.format("<item name=\"%s\"><![CDATA[%s]]></item>", nextKey, value);
			logDataString.append(itemElement); 
		}
		
		logDataString.append("</parameters>");
		return logDataString.toString();
	}
}
