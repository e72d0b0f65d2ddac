package com.norbevia.mobile.xml;

import java.util.Hashtable;

/**
 * Contains various helper methods to deal with XML.
 */
public class XMLHelper
{
	// Map all the possible control characters.
	private static Hashtable xmlCharacters = null;
	
	/**
	 * This table only feeds xmlDecode. It maps each whole entity, '&' through ';', to its
	 * character.
	 */
	static
	{
		xmlCharacters = new Hashtable();
		xmlCharacters.put("&amp;", "&");
		xmlCharacters.put("&lt;", "<");
		xmlCharacters.put("&gt;", ">");
		xmlCharacters.put("&quot;", "\"");
		xmlCharacters.put("&apos;", "'");
		xmlCharacters.put("&#63;", "?");
		xmlCharacters.put("&#93;", "]");
	}

	/**
	 * Null and unknown type names both map to 50.
	 */
	public static int crackItemType(String itemTypeString)
	{
		if (itemTypeString == null) return 50;

		if (itemTypeString.equals("report")) return 51;
		if (itemTypeString.equals("interactiveReport")) return 57;
		if (itemTypeString.equals("dashboard")) return 56;
		if (itemTypeString.equals("query")) return 52;
		if (itemTypeString.equals("analysis")) return 53;
		if (itemTypeString.equals("shortcut")) return 55;
		if (itemTypeString.equals("reportView")) return 54;
		if (itemTypeString.equals("activeReportView")) return 65;
		if (itemTypeString.equals("folder")) return 58;
		if (itemTypeString.equals("content")) return 64;

		return 50;
	}

	/** This is used to encode xml characters, so that special characters
	 * can be sent inside XML content. */
	public static String encodeXml(String in)
	{
		// Null input gives an empty string.
		int length = in == null ? 0 : in.length();
		StringBuffer out = new StringBuffer(length);
		
		for (int i = 0; i < length; i++)
		{
			char ch = in.charAt(i);
			
			switch (ch)
			{
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '&':
				out.append("&amp;");
				break;
			case '"':
				out.append("&quot;");
				break;
			// 39 is the apostrophe. It is written as &#39;, which xmlDecode does not map, so that
			// form is not reversed; the table has &apos; instead.
			case 39:
				out.append("&#39;");
				break;
			case '?':
				out.append("&#63;");
				break;
			case ']':
				out.append("&#93;");
				break;
			default:
				out.append(ch);
			}
		}

		return out.toString();
	}
	
	/**
	 * Helper method to add an open tag to XML.
	 * @param element name of the element/tag.
	 */
	public static final String openTag(String element)
	{
		return "<" + element + ">";
	}
	
	/**
	 * Helper method to add an open tag with attribute to XML.
	 * @param element name of the element/tag.
	 * @param attName attribute name
	 * @param attValue attribute value
	 */
	public static final String openTag(String element, String attName, String attValue)
	{
		// The attribute value is inserted as given. Callers must pass it through encodeXml first
		// if it can hold quotes or '&'.
		return "<" + element + " " + attName + "=\"" + attValue + "\">";
	}

	/**
	 * Helper method to add closing tag to the XML stream.
	 * @param element name of the element/tag.
	 */
	public static final String closeTag(String element)
	{
		return "</" + element + ">";
	}
	
	/**
	 * This method is used to allow for decoding of special
	 * characters that are used in XML.
	 * @param sXMLEncoded An encoded XML entity.
	 * @return Appropriately decoded XML entity.
	 */
	public static String xmlDecode(String sXMLEncoded)
	{
		// Null and empty input are returned as they are.
		if ((sXMLEncoded == null) || (sXMLEncoded.length() < 1)) return sXMLEncoded;
		
		// Each replace string starts with a '&' and ends with a ';'
		final String startControl = "&";
		final String endControl = ";";
		
		StringBuffer sXMLDecoded = new StringBuffer();
		int index = 0;
		
		while (index < sXMLEncoded.length())
		{
            int startIndex = sXMLEncoded.indexOf(startControl, index);

            if (startIndex == -1) // there are no matches to replace, so just append the rest of the string and exit
            {
                sXMLDecoded.append(sXMLEncoded.substring(index));
                index = sXMLEncoded.length();
                continue;
            }

            int endIndex = sXMLEncoded.indexOf(endControl, startIndex);

            if (endIndex == -1) // there are no matches to replace, so just append the rest of the string and exit
            {
                sXMLDecoded.append(sXMLEncoded.substring(index));
                index = sXMLEncoded.length();
                continue;
            }
            // To get here the string has a '&' and ';' after the last thing we appended.
            sXMLDecoded.append(sXMLEncoded.substring(index, startIndex));
            // The candidate runs from '&' to the first ';' after it. For "a&lt;b" that is "&lt;",
            // which becomes '<'.
            String foundControl = sXMLEncoded.substring(startIndex, endIndex + 1);
            String replace = (String) xmlCharacters.get(foundControl);
            // On an unknown entity only the '&' is copied and scanning resumes one character
            // later, so text such as "&x&lt;" still decodes its later "&lt;".
            if (replace==null)
            {
                sXMLDecoded.append(sXMLEncoded.substring(startIndex, startIndex + 1));
                index = startIndex + 1;
            }
            else
            {
                sXMLDecoded.append(replace);
                index = endIndex + 1;
            }
		}
		
		return sXMLDecoded.toString();
	}

}
