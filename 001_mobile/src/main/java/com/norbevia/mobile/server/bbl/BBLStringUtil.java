/*
 * Static string helpers: pulling a quoted value after a marker, MD5 hex digests, regex splitting,
 * trimming, literal replacement, UTF-8 conversion, concatenation and URL decoding. Most methods
 * wrap a single String or library call, so they share that call's edge cases.
 */
package com.norbevia.mobile.server.bbl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.List;

public class BBLStringUtil
{
    /**
     * Uses only the first match of prefix and needs a quote right after it. With prefix "id=", "x
     * id='42' y" gives "42", while a space before the quote, no closing quote or an empty pair ''
     * gives null.
     */
    public static String containsQuotedStringAfterPrefix(String prefix, String searchString)
    {
        int pos = searchString.indexOf(prefix);
        if (pos == -1)
        {
            return null;
        }

        // Skip prefix
        pos += prefix.length();

        // Prefix at the very end leaves no room for a quote
        if (pos >= searchString.length())
        {
            return null;
        }

        char quote = searchString.charAt(pos);
        if (quote == '\'' || quote == '\"')
        {
            // Skip quote
            pos += 1;

            // Look for end quote char
            int endPos = searchString.indexOf(quote, pos);

            if (endPos > pos)
            {
                return searchString.substring(pos, endPos);
            }
        }

        return null;
    }

    public static void appendChar(StringBuilder sb, char c)
    {
        sb.append(c);
    }

    /**
     * Hashes the bytes of the platform default charset and formats each digest byte as two
     * lowercase hex digits, so a byte of -1 prints as ff.
     */
    public static String md5(String input)
    {
        String md5 = null;
        try
        {
            // Create MessageDigest object for MD5
            MessageDigest digest = MessageDigest.getInstance("MD5");

            // Update input string in message digest
            digest.update(input.getBytes());

            // Converts message digest value in base 16 (hex)
            byte[] digestBytes = digest.digest();
            StringBuilder sb = new StringBuilder(digestBytes.length * 2);
            Formatter formatter = new Formatter(sb);
            for (byte b : digestBytes)
                formatter.format("%02x", b);
            md5 = sb.toString();
            formatter.close();

        }
        catch (NoSuchAlgorithmException e)
        {
            // MD5 probably not supported, return the input string
            md5 = input;
        }

        return md5;
    }

    /**
     * regex is a Java regular expression, so "." or "|" needs escaping. Trailing empty pieces are
     * dropped, so "a,,b," gives a, empty, b.
     */
    public static String[] split(String source, String regex, String trimChars)
    {
        // The content of trimChars is ignored.
        return source.split(regex);
    }

    /**
     * Clears the list first. With keepNonWhitespace true, "a, ,b" split on "," yields a and b;
     * kept pieces are not trimmed.
     */
    public static void splitToList(String source, String regex, String trimChars, List<String> list, boolean keepNonWhitespace)
    {
        String[] terms = split(source, regex, trimChars);

        list.clear();

        for (String term : terms)
        {
            if (keepNonWhitespace && term.trim().length() == 0)
                continue;
            else
                list.add(term);
        }
    }

    /**
     * A positive max caps the piece count and leaves the rest in the last piece: "a:b:c" with ":"
     * and 2 gives a and b:c.
     */
    public static String[] splitWith(String source, String sep, int max)
    {
        return source.split(sep, max);
    }

    public static String trim(String source)
    {
        return source.trim();
    }

    public static String replace(String str, String substr, String replacement)
    {
        return str.replace(substr, replacement);
    }

    public static byte[] getUTF8Bytes(String s) throws UnsupportedEncodingException
    {
        return s.getBytes("UTF-8");
    }

    public static String stringFromUTF8Bytes(byte[] bytes) throws UnsupportedEncodingException
    {
        return new String(bytes, "UTF-8");
    }

    public static String join(String... parts)
    {
        StringBuilder sb = new StringBuilder();
        for (String a : parts)
            sb.append(a);
        return sb.toString();
    }

    /**
     * "a%20b+c" decodes to "a b c"; a malformed escape throws IllegalArgumentException, which is
     * not caught here.
     */
    public static String decodeDrillContext(String data)
    {
        try
        {
            return URLDecoder.decode(data, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            // Shouldn't happen because we're always using UTF-8. Just return the original string.
            return data;
        }
    }
}
