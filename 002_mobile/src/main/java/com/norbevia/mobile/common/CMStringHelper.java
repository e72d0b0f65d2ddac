package com.norbevia.mobile.common;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static string helpers for formatting, parsing, splitting and replacing. Splitting and replacing
 * are literal (never regular expressions), and null input gives null, an empty result or the
 * default rather than an exception, unless a method says otherwise. Dates use the local time
 * zone.
 */
public final class CMStringHelper
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Server error codes such as "CAM-AAA-0085", "RDS-ERR-1021" or "CM-REQ-4159".
     */
    private static final Pattern ERROR_CODE = Pattern.compile("[A-Z]{2,4}-[A-Z]{3}-\\d{4}");

    /**
     * Compared against the lower-cased URL, so the key must stay lower case.
     */
    private static final String PASSWORD_KEY = "password=";

    private CMStringHelper()
    {
    }

    // ----- Comparing and searching ------------------------------------------------------------

    /**
     * Compares like String.compareTo, with null before every string; 0 when both are equal or
     * both null.
     */
    public static int compareStrings(String a, String b)
    {
        // Covers the same reference and both null at once.
        if (a == b)
            return 0;
        if (a == null)
            return -1;
        if (b == null)
            return 1;
        return a.compareTo(b);
    }

    public static int lastIndexOf(String s, char c)
    {
        return (s == null) ? -1 : s.lastIndexOf(c);
    }

    public static int lastIndexOf(String s, String sub)
    {
        return (s == null || sub == null) ? -1 : s.lastIndexOf(sub);
    }

    /**
     * Returns the first server error code in the text, for example "RDS-ERR-1021", or null when
     * there is none.
     */
    public static String extractErrorCode(String text)
    {
        if (text == null)
            return null;
        // No word boundaries are used, so a code is found inside longer text: "ABCDE-FGH-12345"
        // yields "BCDE-FGH-1234".
        Matcher m = ERROR_CODE.matcher(text);
        return m.find() ? m.group() : null;
    }

    // ----- Formatting something into a String ----------------------------------------------

    /**
     * Formats the date with a pattern of the letters y (year), M (month), d (day), H and h (hour
     * of day, 0 to 23), m (minute), s (second) and S (millisecond). The length of a run of one
     * letter is the minimum width, padded with zeros, except that "yy" gives the last two digits
     * of the year. Text in single quotes is copied ('' is a quote) and every other character is
     * copied too, so the T in "yyyy-MM-ddTHH:mm:ss.SSS" needs no quotes. h is not the 12-hour
     * clock: the interval pattern "'DT'h'H'm'M's.SSS'S'" needs the hour count.
     */
    public static String format(Date date, String pattern)
    {
        if (date == null || pattern == null)
            return "";
        // The calendar uses the default time zone and locale.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        StringBuffer sb = new StringBuffer(pattern.length() + 8);
        int len = pattern.length();
        int i = 0;
        while (i < len)
        {
            char ch = pattern.charAt(i);
            // Quoted text is copied as it is. An unclosed quote copies the rest of the pattern; i
            // then passes len and the loop ends.
            if (ch == '\'')
            {
                int end = pattern.indexOf('\'', i + 1);
                if (end == -1)
                    end = len;
                // Two quotes in a row, "''", give one quote.
                if (end == i + 1)
                    sb.append('\'');
                else
                    sb.append(pattern.substring(i + 1, end));
                i = end + 1;
                continue;
            }

            // A run is a letter and its repeats, e.g. "yyyy" is a run of 4.
            int run = 1;
            while (i + run < len && pattern.charAt(i + run) == ch)
                run++;

            int value;
            switch (ch)
            {
                case 'y':
                    value = c.get(Calendar.YEAR);
                    // Only a run of exactly 2 trims the year: for 1999, "yy" gives "99", while "y"
                    // and "yyy" give "1999".
                    if (run == 2)
                        value %= 100;
                    break;
                case 'M':
                    value = c.get(Calendar.MONTH) + 1; // Calendar months are 0 to 11
                    break;
                case 'd':
                    value = c.get(Calendar.DAY_OF_MONTH);
                    break;
                case 'H':
                case 'h':
                    value = c.get(Calendar.HOUR_OF_DAY);
                    break;
                case 'm':
                    value = c.get(Calendar.MINUTE);
                    break;
                case 's':
                    value = c.get(Calendar.SECOND);
                    break;
                case 'S':
                    value = c.get(Calendar.MILLISECOND);
                    break;
                default:
                    // Characters without a case above, including letters such as T, are copied run
                    // by run.
                    for (int k = 0; k < run; k++)
                        sb.append(ch);
                    i += run;
                    continue;
            }
            String digits = Integer.toString(value);
            // The run is a minimum width: short values are padded, long ones never cut. "SSS" for
            // 5 ms gives "005", and "M" for December gives "12".
            for (int k = digits.length(); k < run; k++)
                sb.append('0');
            sb.append(digits);
            i += run;
        }
        return sb.toString();
    }

    /**
     * yyyy-MM-dd HH:mm:ss
     */
    public static String formatDateTime(Date date)
    {
        return CMStringHelper2.formatDateTime(date);
    }

    /**
     * HH:mm:ss
     */
    public static String formatTime(Date date)
    {
        if (date == null)
            return "";
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return CMStringHelper2.formatTime(c);
    }

    /**
     * A VM code address for logs and listings, e.g. 26 gives "0x0000001A".
     */
    public static String formatAddress(int address)
    {
        return formatHex8(address);
    }

    /**
     * A color as an assembler operand, "0x00RRGGBB"; -1 (transparent) gives "0xFFFFFFFF".
     * parseIntegerLiteral reads it back.
     */
    public static String formatColor(int rgb)
    {
        // Same fixed 8 digits as formatAddress, so 0xFF gives "0x000000FF".
        return formatHex8(rgb);
    }

    /**
     * A color in CSS notation, "#rrggbb".
     */
    public static String formatColorHtml(int rgb)
    {
        char[] buf = new char[7];
        buf[0] = '#';
        // Only the low 24 bits are kept, so -1 gives "#ffffff".
        formatZeroPadHexNumber(rgb & 0xFFFFFF, buf, 1, 6);
        // HEX_DIGITS are upper case; CSS output is lowered here.
        return new String(buf).toLowerCase();
    }

    /**
     * One color component 0 to 255 as two upper-case hex digits, e.g. 16 gives "10".
     */
    public static String formatHexComponent(int component)
    {
        char[] buf = new char[2];
        // Values above 255 lose their higher digits: 256 gives "00".
        formatZeroPadHexNumber(component, buf, 0, 2);
        return new String(buf);
    }

    /**
     * "0x" and the hex digits of the value; a negative value gives its 32-bit form, e.g. -2 gives
     * "0xFFFFFFFE". parseIntegerLiteral reads it back.
     */
    public static String formatHexLiteral(int value)
    {
        // toHexString is unsigned and unpadded: 26 gives "0x1A" and never a '-'.
        return "0x" + Integer.toHexString(value).toUpperCase();
    }

    /**
     * "(x,y)"
     */
    public static String formatPoint(int x, int y)
    {
        return "(" + x + "," + y + ")";
    }

    /**
     * Fills {1} in the pattern with the argument.
     */
    public static String formatString(String pattern, String arg)
    {
        return formatString(pattern, new String[] { arg });
    }

    /**
     * Fills the placeholders {1}, {2}... with the arguments in order (one-based), e.g.
     * "jdbc:derby://{1}/{2}". A null argument fills in nothing; a placeholder without an
     * argument is left as it is.
     */
    public static String formatString(String pattern, String[] args)
    {
        if (pattern == null)
            return null;
        int len = pattern.length();
        StringBuffer sb = new StringBuffer(len + 16);
        int i = 0;
        while (i < len)
        {
            char ch = pattern.charAt(i);
            if (ch == '{')
            {
                // Braces not holding a valid argument number are copied character by character:
                // "{1}-{3}" with {"a", "b"} gives "a-{3}", and "{0}" stays, as numbering starts at
                // 1.
                int close = pattern.indexOf('}', i + 1);
                // parseDigits takes at most 9 digits, so the number cannot overflow.
                int n = (close == -1) ? -1 : parseDigits(pattern.substring(i + 1, close));
                if (args != null && n >= 1 && n <= args.length)
                {
                    // A null argument still consumes its placeholder.
                    if (args[n - 1] != null)
                        sb.append(args[n - 1]);
                    i = close + 1;
                    continue;
                }
            }
            sb.append(ch);
            i++;
        }
        return sb.toString();
    }

    /**
     * Writes the value as width decimal digits, zero-padded, into buf from off; higher digits
     * that do not fit are dropped.
     */
    public static void formatZeroPadNumber(int value, char[] buf, int off, int width)
    {
        for (int i = off + width - 1; i >= off; i--)
        {
            // Fills from the right, so 1234 at width 3 gives "234".
            buf[i] = (char) ('0' + value % 10);
            value /= 10;
        }
    }

    /**
     * Writes the value as width upper-case hex digits, zero-padded, into buf from off; higher
     * digits that do not fit are dropped.
     */
    public static void formatZeroPadHexNumber(int value, char[] buf, int off, int width)
    {
        for (int i = off + width - 1; i >= off; i--)
        {
            buf[i] = HEX_DIGITS[value & 0xF];
            // >>> shifts in zeros, so a negative value gives its 32-bit form: -1 at width 8 gives
            // "FFFFFFFF".
            value >>>= 4;
        }
    }

    public static String join(Object[] items, String separator)
    {
        return join(items, separator, false);
    }

    /**
     * Puts the separator between the items, e.g. {"a", "", "b"} with "/" gives "a//b". With
     * skipNulls, null items are left out (empty strings are kept); otherwise they give "null". An
     * empty or null array gives "".
     */
    public static String join(Object[] items, String separator, boolean skipNulls)
    {
        if (items == null)
            return "";
        StringBuffer sb = new StringBuffer();
        // sep is empty until an item is written, so skipped nulls add no separator: {null, "a"}
        // gives "a".
        String sep = "";
        for (int i = 0; i < items.length; i++)
        {
            if (skipNulls && items[i] == null)
                continue;
            sb.append(sep);
            // A null item is written as "null" when nulls are not skipped.
            sb.append(items[i]);
            sep = separator;
        }
        return sb.toString();
    }

    /**
     * Masks the value of every "password=" (any case) in a connection URL, up to the next ';' or
     * '&', so the URL can be logged.
     */
    public static String obfuscatePassword(String url)
    {
        if (url == null)
            return null;
        // Found in the lower-cased copy but cut from the original, so the key keeps its case:
        // "PassWord=x" gives "PassWord=********".
        String lower = url.toLowerCase();
        StringBuffer sb = new StringBuffer(url.length());
        int from = 0;
        int idx;
        while ((idx = lower.indexOf(PASSWORD_KEY, from)) != -1)
        {
            int valueStart = idx + PASSWORD_KEY.length();
            int end = valueStart;
            // The delimiter is kept: "user=a;password=s3;x" gives "user=a;password=********;x".
            while (end < url.length() && url.charAt(end) != ';' && url.charAt(end) != '&')
                end++;
            sb.append(url.substring(from, valueStart));
            // A fixed mask hides the value's length; an empty value is masked too.
            sb.append("********");
            from = end;
        }
        sb.append(url.substring(from));
        return sb.toString();
    }

    /**
     * Quotes the text for the VM assembler: '"' around it and a backslash before every '"' and
     * '\'. Null is quoted as an empty string.
     */
    public static String quoteStringLiteral(String s)
    {
        StringBuffer sb = new StringBuffer((s == null ? 0 : s.length()) + 2);
        sb.append('"');
        if (s != null)
        {
            for (int i = 0; i < s.length(); i++)
            {
                char ch = s.charAt(i);
                // Only quote and backslash are escaped; newlines pass through as they are. a"b
                // gives "a\"b".
                if (ch == '"' || ch == '\\')
                    sb.append('\\');
                sb.append(ch);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    // ----- Parsing something from a string ----------------------------------------------------------------

    /**
     * True for "true" in any case; false for anything else and null.
     */
    public static boolean parseBoolean(String s)
    {
        // Surrounding whitespace is ignored: " TRUE " is true.
        return s != null && s.trim().equalsIgnoreCase("true");
    }

    /**
     * The trimmed text as a decimal int, or the default for null or bad input.
     */
    public static int parseInteger(String s, int defaultValue)
    {
        if (s == null)
            return defaultValue;
        try
        {
            // A leading '+' is accepted ("+7" gives 7); "0x10" and "1.5" give the default.
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /**
     * Reads a decimal or "0x" hex literal with an optional '-'. Values up to 0xFFFFFFFF are
     * accepted and taken as their 32-bit form, so "0xFFFFFFFF" gives -1.
     *
     * @throws NumberFormatException when the text is not such a literal or out of range
     */
    public static int parseIntegerLiteral(String s)
    {
        if (s == null)
            throw new NumberFormatException("null");
        String t = s.trim();
        // Only one '-' is removed, so "--1" fails; "-0x10" gives -16.
        boolean negative = t.startsWith("-");
        if (negative)
            t = t.substring(1);
        long value;
        // Both "0x" and "0X" are accepted, and hex digits may be either case.
        if (t.startsWith("0x") || t.startsWith("0X"))
            value = parseUnsignedLong(t.substring(2), 16, s);
        else
            value = parseUnsignedLong(t, 10, s);
        // Checked before the sign is applied, so decimal 4294967295 gives -1, and "-0xFFFFFFFF"
        // passes and gives 1.
        if (value > 0xFFFFFFFFL)
            throw new NumberFormatException("integer literal out of range: " + s);
        // The cast keeps the low 32 bits: "0x80000000" gives Integer.MIN_VALUE.
        return (int) (negative ? -value : value);
    }

    /**
     * Splits the text at every whitespace character. Consecutive whitespace gives empty words, so
     * a non-empty text always gives at least one word.
     */
    public static String[] parseWords(String s)
    {
        if (s == null)
            return new String[0];
        Vector words = new Vector();
        int start = 0;
        // The final step at i == length closes the last word. "a  b" gives {"a", "", "b"}, and ""
        // gives {""}.
        for (int i = 0; i <= s.length(); i++)
        {
            if (i == s.length() || Character.isWhitespace(s.charAt(i)))
            {
                words.addElement(s.substring(start, i));
                start = i + 1;
            }
        }
        return toArray(words);
    }

    /**
     * Parses a date and optional time; see parseDateTime.
     */
    public static Date parseDate(String date)
    {
        return parseDateTimeCommon(date, false);
    }

    /**
     * Parses a time of day "HH:mm:ss.SSS" (later parts optional) onto the day 1970-01-01.
     */
    public static Date parseTime(String time)
    {
        return parseDateTimeCommon(time, true);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss.SSS" leniently, as CMStringHelper2.parseDateTime does: any of
     * "-/ :" separates the fields, one-digit fields are fine and missing fields are 0. A 'T'
     * between date and time counts as a separator too, and the digits after '.' are the fraction
     * of a second (".5" is 500 ms). Text after the fraction, such as a zone, is ignored. Null
     * gives null.
     */
    public static Date parseDateTime(String dateTime)
    {
        return parseDateTimeCommon(dateTime, false);
    }

    /**
     * Splits the text at every delimiter, e.g. "a::b" at ':' gives {"a", "", "b"} when empty
     * tokens are kept and {"a", "b"} when not. Tokens are not trimmed. Null gives no tokens.
     */
    public static String[] split(String s, char delimiter, boolean keepEmpty)
    {
        if (s == null)
            return new String[0];
        Vector tokens = new Vector();
        int start = 0;
        // i == length closes the last token, so "a:" gives {"a", ""} with empty tokens kept and
        // {"a"} without.
        for (int i = 0; i <= s.length(); i++)
        {
            if (i == s.length() || s.charAt(i) == delimiter)
            {
                addToken(tokens, s.substring(start, i), keepEmpty);
                start = i + 1;
            }
        }
        return toArray(tokens);
    }

    /**
     * Splits the text at every occurrence of any of the delimiters. At each position the
     * delimiters are tried in the given order, so "-->" must come before ">" to be found whole.
     * With returnDelimiters each delimiter found is returned as a token of its own between the
     * text around it, e.g. "a<b>" with {"<", ">"} gives {"a", "<", "b", ">"} (and a final "" when
     * empty tokens are kept). Null gives no tokens.
     */
    public static String[] split(String s, String[] delimiters, boolean keepEmpty, boolean returnDelimiters)
    {
        if (s == null)
            return new String[0];
        Vector tokens = new Vector();
        int start = 0;
        int i = 0;
        while (i < s.length())
        {
            String found = null;
            // The first matching delimiter in array order wins. Null and empty delimiters are
            // skipped, so i always advances.
            for (int d = 0; d < delimiters.length && found == null; d++)
            {
                if (delimiters[d] != null && delimiters[d].length() > 0 && s.startsWith(delimiters[d], i))
                    found = delimiters[d];
            }
            if (found == null)
            {
                i++;
                continue;
            }
            addToken(tokens, s.substring(start, i), keepEmpty);
            if (returnDelimiters)
                tokens.addElement(found);
            // Matching resumes after the delimiter, so matches never overlap: "aaa" at "aa" gives
            // {"", "a"} with empty tokens kept.
            i += found.length();
            start = i;
        }
        // The text after the last delimiter is always offered as a token, subject to keepEmpty.
        addToken(tokens, s.substring(start), keepEmpty);
        return toArray(tokens);
    }

    // ----- Replacing ---------------------------------------------------------------------------

    /**
     * Replaces the target text literally: every occurrence when all is true, else only the first.
     * Null text gives null; a null or empty target leaves the text as it is; a null replacement
     * removes the target.
     */
    public static String replaceAll(String s, String target, String replacement, boolean all)
    {
        if (s == null)
            return null;
        if (target == null || target.length() == 0)
            return s;
        if (replacement == null)
            replacement = "";
        StringBuffer sb = new StringBuffer(s.length());
        int from = 0;
        int idx;
        while ((idx = s.indexOf(target, from)) != -1)
        {
            sb.append(s.substring(from, idx));
            sb.append(replacement);
            // The search resumes after the match, so inserted text is never searched again: in
            // "aaa", "aa" replaced by "a" gives "aa".
            from = idx + target.length();
            if (!all)
                break;
        }
        sb.append(s.substring(from));
        return sb.toString();
    }

    // ----- Private helpers ---------------------------------------------------------------------

    private static String formatHex8(int value)
    {
        char[] buf = new char[10];
        buf[0] = '0';
        buf[1] = 'x';
        // Eight digits cover all 32 bits, so -1 gives "0xFFFFFFFF".
        formatZeroPadHexNumber(value, buf, 2, 8);
        return new String(buf);
    }

    /**
     * The value of a non-empty string of decimal digits, or -1.
     */
    private static int parseDigits(String s)
    {
        // More than 9 digits is refused so parseInt cannot overflow: "9999999999" gives -1.
        if (s.length() == 0 || s.length() > 9)
            return -1;
        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) < '0' || s.charAt(i) > '9')
                return -1;
        }
        return Integer.parseInt(s);
    }

    /**
     * Digits only: Long.parseLong alone would also take a sign here.
     */
    private static long parseUnsignedLong(String digits, int radix, String literal)
    {
        // A sign can only stand first, so checking the first character rules out "+5" and "-5"
        // after a prefix. Longer runs of digits than a long holds still throw
        // NumberFormatException from Long.parseLong.
        if (digits.length() == 0 || Character.digit(digits.charAt(0), radix) == -1)
            throw new NumberFormatException("invalid integer literal: " + literal);
        return Long.parseLong(digits, radix);
    }

    private static Date parseDateTimeCommon(String text, boolean timeOnly)
    {
        if (text == null)
            return null;
        // Every 'T' in the trimmed text becomes a space, not only the one between date and time.
        String fields = text.trim().replace('T', ' ');
        int millis = 0;
        // The first '.' starts the fraction, and everything from it on is cut before the fields
        // are parsed: ".5" gives 500 ms, ".05" gives 50 and ".1239" gives 123.
        int dot = fields.indexOf('.');
        if (dot != -1)
        {
            // Digits past the third add nothing, since the scale has dropped to 0.
            int scale = 100;
            for (int i = dot + 1; i < fields.length() && Character.isDigit(fields.charAt(i)); i++)
            {
                millis += (fields.charAt(i) - '0') * scale;
                scale /= 10;
            }
            fields = fields.substring(0, dot);
        }
        Calendar c = timeOnly ? CMStringHelper2.parseTime(fields) : CMStringHelper2.parseDateTime(fields);
        if (timeOnly)
        {
            // Setting the date after parsing keeps the result independent of the date the calendar
            // carried.
            c.set(Calendar.YEAR, 1970);
            c.set(Calendar.MONTH, Calendar.JANUARY);
            c.set(Calendar.DAY_OF_MONTH, 1);
        }
        // CMStringHelper2 leaves the milliseconds of the current time in the calendar.
        c.set(Calendar.MILLISECOND, millis);
        return c.getTime();
    }

    private static void addToken(Vector tokens, String token, boolean keepEmpty)
    {
        // Empty tokens are dropped unless keepEmpty is set.
        if (keepEmpty || token.length() > 0)
            tokens.addElement(token);
    }

    private static String[] toArray(Vector v)
    {
        String[] result = new String[v.size()];
        v.copyInto(result);
        return result;
    }
}
