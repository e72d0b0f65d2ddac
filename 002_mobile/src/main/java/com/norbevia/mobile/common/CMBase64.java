package com.norbevia.mobile.common;

import java.util.Arrays;
import java.util.Base64;

/**
 * Base64 encoding and decoding with the options of the public-domain Base64 class (version 2.2):
 * by default the output is broken into lines of 76 characters separated by "\n", and
 * DONT_BREAK_LINES gives one line. Decoding skips line breaks. No method throws a checked
 * exception.
 */
public final class CMBase64
{
    /** No options: lines are broken every 76 characters. */
    public static final int NO_OPTIONS = 0;

    /** Option that keeps the whole output on one line. */
    public static final int DONT_BREAK_LINES = 8;

    private static final int MAX_LINE_LENGTH = 76;

    /**
     * The MIME encoder puts "\n" after every 76 characters and never ends the output with a
     * separator.
     */
    private static final Base64.Encoder LINE_BREAKING_ENCODER = Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[] { '\n' });

    private CMBase64()
    {
    }

    public static String encodeBytes(byte[] source)
    {
        return encodeBytes(source, NO_OPTIONS);
    }

    public static String encodeBytes(byte[] source, int off, int len)
    {
        // Copies off to off + len into a new array before encoding; a negative len throws
        // IllegalArgumentException.
        return encodeBytes(Arrays.copyOfRange(source, off, off + len), NO_OPTIONS);
    }

    /**
     * @param options DONT_BREAK_LINES or NO_OPTIONS
     */
    public static String encodeBytes(byte[] source, int options)
    {
        // Only the DONT_BREAK_LINES bit is tested and other bits are ignored; the basic encoder
        // never breaks lines.
        Base64.Encoder encoder = ((options & DONT_BREAK_LINES) != 0) ? Base64.getEncoder() : LINE_BREAKING_ENCODER;
        return encoder.encodeToString(source);
    }

    /**
     * Decodes the text, skipping line breaks and any other character outside the Base64
     * alphabet.
     */
    public static byte[] decode(String s)
    {
        // Malformed padding still throws IllegalArgumentException, which is unchecked.
        return Base64.getMimeDecoder().decode(s);
    }
}
