// Stand-in for the BI portal framework's encoding helpers: base64 and JavaScript string-literal encoding.
package com.norbevia.portal.utils;

import java.util.Base64;

public class EncodingUtils {

    /** Standard base64; with lineBreaks the text is split into MIME lines of 76 characters. */
    public static String base64encode(byte[] data, boolean lineBreaks) {
        return lineBreaks ? Base64.getMimeEncoder().encodeToString(data) : Base64.getEncoder().encodeToString(data);
    }

    /**
     * Escapes text for use inside a single- or double-quoted JavaScript string literal in an HTML
     * page: quotes, backslashes, line ends and the characters that could close a script block.
     */
    public static String javascriptencode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder encoded = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '\\':
                encoded.append("\\\\");
                break;
            case '\'':
                encoded.append("\\'");
                break;
            case '"':
                encoded.append("\\\"");
                break;
            case '\n':
                encoded.append("\\n");
                break;
            case '\r':
                encoded.append("\\r");
                break;
            case '\t':
                encoded.append("\\t");
                break;
            case '<':
                encoded.append("\\x3C");
                break;
            case '>':
                encoded.append("\\x3E");
                break;
            case '&':
                encoded.append("\\x26");
                break;
            case '\u2028':
                encoded.append("\\u2028");
                break;
            case '\u2029':
                encoded.append("\\u2029");
                break;
            default:
                encoded.append(c);
            }
        }
        return encoded.toString();
    }
}
