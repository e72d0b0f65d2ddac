// Stand-in for the BI portal framework's XML text holder: a piece of XML kept as text.
package com.norbevia.portal.utils;

public class XMLString {
    private final String xml;

    public XMLString(String xml) {
        this.xml = xml;
    }

    /** The XML text. */
    @Override
    public String toString() {
        return xml;
    }
}
