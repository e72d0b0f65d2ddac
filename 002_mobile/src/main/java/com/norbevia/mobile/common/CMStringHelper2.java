/*
 * Static helpers that format Date and Calendar values as fixed-width, zero-padded text and parse
 * loosely separated date and time strings back into Calendar fields. They also join sets, do
 * case-insensitive and multi-key regex replacement, convert between UTF-8 streams and strings,
 * hash to MD5 hex and truncate strings to a UTF-8 byte limit. The formatters fill char arrays
 * through CMStringHelper.formatZeroPadNumber and call each other. The three parse methods share
 * one scanner that moves a field cursor through setDatePart. The array-based replaceAll builds a
 * map and hands it to the map-based one, which uses join to build its pattern.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;

public class CMStringHelper2
{

    /**
     * Below are utility static methods extended from functions in CMStringHelper.
     */

    private static Class<CMStringHelper2> CLASS = CMStringHelper2.class;

    // ----- Formatting something into a String ----------------------------------------------

    public static String formatDateTime(Date date)
    {
        Calendar dt = Calendar.getInstance();
        // A null date returns an empty string rather than throwing; otherwise the result is
        // formatDate and formatTime joined by one space.
        if (date == null) {
            return "";
        }
        dt.setTime(date);
        return formatDate(dt) + " " + formatTime(dt);
    }

    /**
     * Same as formatDateTime(Date), except the time part also carries milliseconds.
     */
    public static String formatDateTimeWithMiliSeconds(Date date)
    {
        Calendar dt = Calendar.getInstance();
        if (date == null) {
            return "";
        }
        dt.setTime(date);
        return formatDate(dt) + " " + formatTimeWithMiliSeconds(dt);
    }

    public static String formatDateTime(Calendar dt)
    {
        if (dt == null) {
            return "";
        }
        String fmt = formatDate(dt) + " " + formatTime(dt);
        return fmt;
    }

    public static String formatDate(Calendar dt)
    {
        // Ten slots hold YYYY-MM-DD: the year fills 0 to 3, dashes sit at 4 and 7, the month fills
        // 5 and 6, and the day fills 8 and 9.
        char[] fmt = new char[10];
        if (dt == null) {
            return "";
        }
        int y = dt.get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added and month index 0 prints as 01.
        int M = dt.get(Calendar.MONTH) + 1;
        int d = dt.get(Calendar.DAY_OF_MONTH);
        CMStringHelper.formatZeroPadNumber(y, fmt, 0, 4);
        fmt[4] = '-';
        CMStringHelper.formatZeroPadNumber(M, fmt, 5, 2);
        fmt[7] = '-';
        CMStringHelper.formatZeroPadNumber(d, fmt, 8, 2);
        return new String(fmt);
    }

    public static String formatTime(Calendar dt)
    {
        // Eight slots hold HH:mm:ss with a 24-hour hour taken from HOUR_OF_DAY.
        char[] fmt = new char[8];
        if (dt == null) {
            return "";
        }
        int h = dt.get(Calendar.HOUR_OF_DAY);
        int m = dt.get(Calendar.MINUTE);
        int s = dt.get(Calendar.SECOND);
        CMStringHelper.formatZeroPadNumber(h, fmt, 0, 2);
        fmt[2] = ':';
        CMStringHelper.formatZeroPadNumber(m, fmt, 3, 2);
        fmt[5] = ':';
        CMStringHelper.formatZeroPadNumber(s, fmt, 6, 2);
        return new String(fmt);
    }

    public static String formatTimeWithMiliSeconds(Calendar dt)
    {
        // Twelve slots hold the formatTime layout, plus a dot at 8 and milliseconds padded to
        // three digits at 9 to 11, so 7 ms prints as 007.
        char[] fmt = new char[12];
        if (dt == null) {
            return "";
        }
        int h = dt.get(Calendar.HOUR_OF_DAY);
        int m = dt.get(Calendar.MINUTE);
        int s = dt.get(Calendar.SECOND);
        int ms = dt.get(Calendar.MILLISECOND);
        CMStringHelper.formatZeroPadNumber(h, fmt, 0, 2);
        fmt[2] = ':';
        CMStringHelper.formatZeroPadNumber(m, fmt, 3, 2);
        fmt[5] = ':';
        CMStringHelper.formatZeroPadNumber(s, fmt, 6, 2);
        fmt[8] = '.';
        CMStringHelper.formatZeroPadNumber(ms, fmt, 9, 3);
        return new String(fmt);

    }

    // ----- Parsing something from a string ----------------------------------------------------------------

    public static Calendar parseDate(String date)
    {
        // parseDate and parseDateTime both start the cursor at YEAR, while parseTime starts at
        // HOUR_OF_DAY so that the first number read is the hour.
        return parseDateTimeCommon(date, Calendar.YEAR);
    }

    public static Calendar parseTime(String time)
    {
        return parseDateTimeCommon(time, Calendar.HOUR_OF_DAY);
    }

    public static Calendar parseDateTime(String dateTime)
    {
        return parseDateTimeCommon(dateTime, Calendar.YEAR);
    }

    private static Calendar parseDateTimeCommon(String date, int startDatePart)
    {
        int numberSoFar = 0;
        int datePart = startDatePart;
        // Year through second are zeroed below, but MILLISECOND is not reset and keeps the value
        // that getInstance produced.
        Calendar c = Calendar.getInstance();
        // Initialize all fields to 0
        c.set(Calendar.YEAR, 0);
        c.set(Calendar.MONTH, 0);
        c.set(Calendar.DAY_OF_MONTH, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        // A null input throws NullPointerException here.
        date = date.trim();
        int len = date.length();

        // Digits accumulate into numberSoFar, and each separator commits it and moves the cursor
        // on. Other characters are skipped, so "12h30" reads as the single number 1230. Two
        // separators in a row commit a zero and move the cursor twice.
        for (int i = 0; i < len; i++) {
            char ch = date.charAt(i);
            switch (ch) {
                // All separators
                case '-':
                case '/':
                case ' ':
                case ':':
                    datePart = setDatePart(c, datePart, numberSoFar);
                    numberSoFar = 0;
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    numberSoFar *= 10;
                    numberSoFar += ch - '0';
                    break;
                default:
                    break;
            }
            // The current field is rewritten after each nonzero digit without moving the cursor,
            // so the last number is stored even with no trailing separator. For example,
            // parseTime("8:30") sets hour 8, then minute 3, then minute 30.
            if (numberSoFar != 0) { // No need to update with 0
                setDatePart(c, datePart, numberSoFar);
            }
        }
        return c;
    }

    private static int setDatePart(Calendar c, int datePart, int numberSoFar)
    {
        // Writes the number into the field the cursor names and returns the next field, in the
        // order year, month, day, hour, minute, second.
        switch (datePart) {
            case Calendar.YEAR:
                c.set(Calendar.YEAR, numberSoFar);
                datePart = Calendar.MONTH;
                break;
            case Calendar.MONTH:
                c.set(Calendar.MONTH, numberSoFar - 1); // Calendar months are 0 to 11
                datePart = Calendar.DAY_OF_MONTH;
                break;
            case Calendar.DAY_OF_MONTH:
                c.set(Calendar.DAY_OF_MONTH, numberSoFar);
                datePart = Calendar.HOUR_OF_DAY;
                break;
            case Calendar.HOUR_OF_DAY:
                c.set(Calendar.HOUR_OF_DAY, numberSoFar);
                datePart = Calendar.MINUTE;
                break;
            case Calendar.MINUTE:
                c.set(Calendar.MINUTE, numberSoFar);
                datePart = Calendar.SECOND;
                break;
            case Calendar.SECOND:
                c.set(Calendar.SECOND, numberSoFar);
                // -1 matches no case, so any numbers after the seconds are dropped.
                datePart = -1;
                break;
            default:
                break;
        }
        return datePart;
    }

    public static String join(Set set, String separator)
    {
        // The separator goes only between items, never at the start or end. An empty set yields
        // "", and item order follows the set's iterator.
        StringBuffer sb = new StringBuffer();
        String sep = "";
        Iterator it = set.iterator();
        while (it.hasNext()) {
            sb.append(sep);
            sb.append(it.next().toString());
            sep = separator;
        }
        return sb.toString();
    }

    /**
     * Replaces all occurrences of targetText in text with newText, ignoring
     * case.
     */
    public static String replace(String text, String targetText, String newText)
    {
        if (text == null) {
            return null;
        }
        // An empty target returns the text unchanged.
        if (targetText == null || newText == null || targetText.length() == 0) {
            return text;
        }
        // targetText is compiled as a regex, so a character such as '.' matches anything. newText
        // goes through Matcher.replaceAll, where '$' and '\' are special.
        Pattern pattern = Pattern.compile(targetText, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(text);
        return matcher.replaceAll(newText);
    }

    public static String streamToString(InputStream in) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length = 0;
        // Reads 4096-byte chunks until end of stream. The bytes are decoded only once at the end,
        // so a multibyte character split across two chunks stays whole. The stream is not closed
        // here.
        while ((length = in.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        return baos.toString("UTF-8");
    }

    public static InputStream stringToInputStream(String input)
    {
        try {
            InputStream is = new ByteArrayInputStream(input.getBytes("UTF-8"));
            return is;
        }
        catch (UnsupportedEncodingException e) {
            // fall back to the platform default charset
        }
        // Reached only if UTF-8 is unsupported; the platform default charset is used instead.
        return new ByteArrayInputStream(input.getBytes());
    }

    public static String md5Hash(String input)
    {
        // A null input throws IllegalArgumentException; otherwise the result is the lowercase
        // 32-character hex MD5 of the input's UTF-8 bytes.
        if (input == null) {
            throw new IllegalArgumentException();
        }
        String result = null;
        try {
            result = DigestUtils.md5Hex(input.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException e) {
            // The error is logged at level 3, then rethrown as AssertionError, since Java
            // platforms are required to support UTF-8.
            VM.log(CLASS, 3, e);
            throw new AssertionError(e);
        }
        return result;
    }

    public static String replaceAll(String s, String[] targets, String[] replacements)
    {
        // A single empty or null target is rejected only when it is the sole target.
        if (targets == null
            || (targets.length == 0)
            || (targets.length == 1 && (targets[0] == null || targets[0].length() == 0))
            || replacements == null
            || (replacements.length == 0)
            || s == null) {
            return s;
        }

        // Pairs stop at the shorter array, so extra targets or extra replacements are ignored.
        int loopSize = (targets.length <= replacements.length) ? targets.length : replacements.length;
        Map<String, String> replacementPairs = new HashMap<String, String>(loopSize);
        for (int i = 0; i < loopSize; ++i) {
            // For a repeated target, the later replacement overwrites the earlier one.
            replacementPairs.put(targets[i], replacements[i]);
        }

        return replaceAll(s, replacementPairs);
    }

    /**
     * Replaces every occurrence of each key with its mapped value, using a single
     * regular expression built from the keys.
     * 
     * @param s
     *            input string value
     * @param replacementPairs
     *            replacement pairs
     * @return the string after replacement
     */
    public static String replaceAll(String s, Map<String, String> replacementPairs)
    {
        if (replacementPairs == null || s == null) {
            return s;
        }

        // The keys are joined raw into one alternation without quoting, so regex metacharacters in
        // them act as syntax. The alternatives are tried in HashMap iteration order, so when one
        // key is a prefix of another, which one matches depends on that order.
        final String regex = "(" + join(replacementPairs.keySet(), "|") + ")";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(s);

        StringBuffer buff = new StringBuffer(s.length());
        while (matcher.find()) {
            // The replacement is looked up by the exact matched text. appendReplacement treats '$'
            // and '\' in the values specially.
            matcher.appendReplacement(buff, replacementPairs.get(matcher.group(1)));
        }
        // Copies the text after the last match.
        matcher.appendTail(buff);

        return buff.toString();
    }

    /**
     * Truncates a String so that its UTF-8 representation is at most maxLen
     * bytes long. Characters cut in the middle of their UTF-8 encoding are dropped.
     *
     * If the string already fits in maxLen bytes it is returned unchanged.
     */
    public static String utf8Truncate(String s, int maxLen)
    {
        try {
            if (s == null) {
                return s;
            }

            byte bytes[] = s.getBytes("UTF-8");
            // A string whose UTF-8 form already fits is returned as is.
            if (bytes.length <= maxLen) {
                return s;
            }

            Charset utf8Charset = Charset.forName("UTF-8");
            CharsetDecoder utf8Decoder = utf8Charset.newDecoder();

            // Only the first maxLen bytes are decoded. Each byte yields at most one char, so a
            // buffer of maxLen chars is large enough.
            ByteBuffer bb = ByteBuffer.wrap(bytes, 0, maxLen);
            CharBuffer cb = CharBuffer.allocate(maxLen);

            // Malformed input is ignored and endOfInput is true, so a sequence cut at the limit is
            // dropped. For "aé" with maxLen 2, the bytes 61 C3 decode to "a".
            utf8Decoder.onMalformedInput(CodingErrorAction.IGNORE);
            utf8Decoder.decode(bb, cb, true);
            utf8Decoder.flush(cb);
            // position() is the count of decoded chars.
            return new String(cb.array(), 0, cb.position());
        }
        catch (UnsupportedEncodingException e) {
        }

        // Reached only if UTF-8 is unsupported; the string is then cut by chars, not bytes.
        return s.substring(0, maxLen);
    }
}
