// Stand-in for the BI server's CAF (application firewall) library: the cross-site-scripting encoder.
package com.norbevia.caf;

public class CAFLibrary {

    /** HTML-escapes text so it cannot open markup or leave an attribute value; null stays null. */
    public static String tpXSSEncode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                encoded.append("&amp;");
                break;
            case '<':
                encoded.append("&lt;");
                break;
            case '>':
                encoded.append("&gt;");
                break;
            case '"':
                encoded.append("&quot;");
                break;
            case '\'':
                encoded.append("&#39;");
                break;
            default:
                encoded.append(c);
            }
        }
        return encoded.toString();
    }
}
