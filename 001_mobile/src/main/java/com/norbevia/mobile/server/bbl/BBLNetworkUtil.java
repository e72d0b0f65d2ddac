package com.norbevia.mobile.server.bbl;

import com.norbevia.mobile.xml.XMLHelper;

/**
 * Network text helpers for the active report parsers.
 */
public final class BBLNetworkUtil
{
    private BBLNetworkUtil()
    {
    }

    /**
     * Escapes text for use in XML content or attribute values; null gives an empty string.
     */
    public static String xmlEscape(String text)
    {
        // Escaping is exactly what XMLHelper.encodeXml does; this only gives the parsers a local
        // name for it.
        return XMLHelper.encodeXml(text);
    }
}
