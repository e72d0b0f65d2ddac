package com.norbevia.mobile.common;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Static helpers for URL form encoding (UTF-8), source path elements and authentication headers.
 */
public final class CMUrlHelper
{
    /**
     * The parts of a WWW-Authenticate header, for example <code>Basic realm="Sales"</code>; a
     * part that is absent stays null.
     */
    public static class AuthenticateHeader
    {
        public String scheme;
        public String realm;
    }

    /**
     * Uppercase digits indexed by a 4-bit value, so byte 0x2F gives "2F".
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private CMUrlHelper()
    {
    }

    /**
     * Parses a WWW-Authenticate header. A null or empty header gives an object with both parts
     * null.
     */
    public static AuthenticateHeader parseAuthenticateHeader(String header)
    {
        AuthenticateHeader result = new AuthenticateHeader();
        if (header == null)
            return result;
        header = header.trim();
        if (header.length() == 0)
            return result;

        // Without a space the whole header is the scheme, for example "Negotiate", and the realm
        // stays null.
        int space = header.indexOf(' ');
        result.scheme = (space == -1) ? header : header.substring(0, space);
        if (space == -1)
            return result;

        // The realm is a quoted string or a plain token; the parameter name is matched ignoring
        // case, as in "Basic Realm=Sales".
        String params = header.substring(space + 1);
        // The index found in the lowercased copy is applied to params itself.
        int idx = params.toLowerCase().indexOf("realm=");
        if (idx == -1)
            return result;
        String value = params.substring(idx + "realm=".length()).trim();
        if (value.startsWith("\""))
        {
            int end = value.indexOf('"', 1);
            // An unclosed quote takes the rest of the text as the realm.
            result.realm = (end == -1) ? value.substring(1) : value.substring(1, end);
        }
        else
        {
            int end = value.indexOf(',');
            // A plain realm ends at the next comma, so "Basic realm=Sales, charset=x" gives
            // "Sales".
            result.realm = ((end == -1) ? value : value.substring(0, end)).trim();
        }
        return result;
    }

    /**
     * Form-encodes the text as UTF-8, as java.net.URLEncoder does; null gives "".
     */
    public static String encodeUrl(String s)
    {
        return encodeUrl(s, '%');
    }

    /**
     * Inverse of encodeUrl(String): '+' becomes a space and "%XX" the byte XX.
     */
    public static String decodeUrl(String s)
    {
        return decodeUrl(s, '%');
    }

    /**
     * Form-encodes the text as UTF-8 with the given escape character in place of '%'. Letters,
     * digits and ".-*_" stay as they are (the escape character itself is always escaped), a
     * space becomes '+' and every other byte becomes the escape character and two hex digits.
     * With '*' the result holds no '%', '|', '=' or '"', so it fits in a cookie value. Null gives
     * "".
     */
    public static String encodeUrl(String s, char esc)
    {
        if (s == null)
            return "";
        byte[] bytes = toUtf8(s);
        StringBuffer sb = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++)
        {
            // Java bytes are signed. Masking keeps b in 0-255, so b >> 4 is a valid index: byte
            // 0xC3 is -61 unmasked and 195 masked.
            int b = bytes[i] & 0xFF;
            if (b == ' ')
            {
                sb.append('+');
            }
            else if (b != esc && ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '.' || b == '-' || b == '*' || b == '_'))
            {
                sb.append((char) b);
            }
            else
            {
                sb.append(esc);
                // With '*' as the escape, '/' (0x2F) becomes "*2F", and '*' itself becomes "*2A".
                sb.append(HEX_DIGITS[b >> 4]);
                sb.append(HEX_DIGITS[b & 0xF]);
            }
        }
        return sb.toString();
    }

    /**
     * Inverse of encodeUrl(String, char). An escape cut off at the end of the text throws
     * StringIndexOutOfBoundsException; null gives null.
     */
    public static String decodeUrl(String s, char esc)
    {
        if (s == null)
            return null;
        // Bytes are collected and decoded once at the end, so a character split over several
        // escapes, like "%C3%A9", joins up again.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (ch == esc)
            {
                // Non-hex digits throw NumberFormatException.
                bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else if (ch == '+')
            {
                bytes.write(' ');
            }
            else
            {
                // Characters that were never encoded are taken as they are, also outside ASCII.
                int end = (Character.isHighSurrogate(ch) && i + 1 < s.length()) ? i + 2 : i + 1;
                // A surrogate pair is encoded as one unit, because half a pair alone would not
                // give the character's UTF-8 bytes.
                byte[] b = toUtf8(s.substring(i, end));
                bytes.write(b, 0, b.length);
                // This lands on the last char used, and the loop's i++ moves past it.
                i = end - 1;
            }
        }
        try
        {
            return bytes.toString("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Every Java platform supports UTF-8, so this is not reached.
            throw new AssertionError(e);
        }
    }

    /**
     * Escapes one element of a '/'-separated source path, so that a '/' in a name does not split
     * it: '%' becomes "%25" and '/' becomes "%2F"; everything else stays readable.
     */
    public static String encodeSourcePathElement(String element)
    {
        if (element == null)
            return null;
        StringBuffer sb = new StringBuffer(element.length());
        for (int i = 0; i < element.length(); i++)
        {
            char ch = element.charAt(i);
            if (ch == '%')
                sb.append("%25");
            else if (ch == '/')
                sb.append("%2F");
            else
                sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Inverse of encodeSourcePathElement: "%XX" (two hex digits) becomes the character XX; a '%'
     * not followed by two hex digits is kept.
     */
    public static String decodeSourcePathElement(String element)
    {
        if (element == null)
            return null;
        StringBuffer sb = new StringBuffer(element.length());
        for (int i = 0; i < element.length(); i++)
        {
            char ch = element.charAt(i);
            // A '%' in the last two positions has no room for two digits and is kept.
            if (ch == '%' && i + 2 < element.length() && isHexDigit(element.charAt(i + 1)) && isHexDigit(element.charAt(i + 2)))
            {
                // Only two hex digits are read, so this yields a char up to 0xFF. The encoder only
                // writes "%25" and "%2F".
                sb.append((char) Integer.parseInt(element.substring(i + 1, i + 3), 16));
                i += 2;
            }
            else
            {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the first or last non-empty '/'-separated term; see CMUrlHelper2.getUrlTerm.
     */
    public static String getUrlTerm(String url, boolean first)
    {
        return CMUrlHelper2.getUrlTerm(url, first);
    }

    private static boolean isHexDigit(char ch)
    {
        return Character.digit(ch, 16) != -1;
    }

    private static byte[] toUtf8(String s)
    {
        try
        {
            return s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new AssertionError(e);
        }
    }
}
