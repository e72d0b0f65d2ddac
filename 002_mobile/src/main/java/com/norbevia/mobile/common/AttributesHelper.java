package com.norbevia.mobile.common;

import org.xml.sax.Attributes;

/**
 * Attribute lookup for HTML parsed by TagSoup, where attribute names may come in any case.
 */
public final class AttributesHelper
{
    private AttributesHelper()
    {
    }

    /**
     * Returns the value of the first attribute whose qualified or local name equals the name,
     * ignoring case, or null when there is none.
     */
    public static String getValueInsensitive(Attributes attrs, String name)
    {
        if (attrs == null || name == null)
            return null;
        for (int i = 0; i < attrs.getLength(); i++)
        {
            // Both names are tried because a SAX parser may fill only one of them; the first match
            // in attribute order wins.
            if (name.equalsIgnoreCase(attrs.getQName(i)) || name.equalsIgnoreCase(attrs.getLocalName(i)))
                return attrs.getValue(i);
        }
        return null;
    }
}
