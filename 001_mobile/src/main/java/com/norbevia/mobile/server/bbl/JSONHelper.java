/*
 * Converts loosely typed JSON values into Java types. The numeric and boolean extractors go
 * through extractString, so both Strings and Numbers are accepted. A null input gives a fixed
 * default: false, 0.0, -1 for int, 0 for long, null for objects.
 */
package com.norbevia.mobile.server.bbl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public abstract class JSONHelper
{
    public static boolean extractBoolean(Object obj)
    {
        boolean value = false;
        if (obj != null)
        {
            // A Boolean is neither String nor Number, so extractString returns null for it and the
            // else branch reads it directly; a Number is turned into its string form first.
            String str = JSONHelper.extractString(obj);
            if (str != null)
            {
                // The result is true only if the string is equal, ignoring case, to "true".
                // Examples:
                //
                // * "True" gives true.
                // * "yes" gives false.
                //
                value = Boolean.valueOf(str); // String to boolean
            }
            else if (obj instanceof Boolean)
            {
                value = ((Boolean) obj).booleanValue();
            }
        }
        return value;
    }

    public static double extractDouble(Object obj)
    {
        double value = 0.0;
        if (obj != null)
        {
            String str = JSONHelper.extractString(obj);
            if (str != null)
            {
                // A non-numeric string throws NumberFormatException; other types, such as a
                // Boolean, give 0.0.
                value = Double.parseDouble(str);
            }
        }
        return value;
    }

    public static int extractInt(Object obj)
    {
        int value = -1;
        if (obj != null)
        {
            String str = JSONHelper.extractString(obj);
            if (str != null)
            {
                // parseInt rejects text with a decimal point, so "2.5" throws
                // NumberFormatException; a Boolean gives -1.
                value = Integer.parseInt(str);
            }
        }
        return value;
    }

    public static JSONArray extractJSONArray(Object obj)
    {
        return JSONHelper.extractJSONArray(obj, false);
    }

    /**
     * With wrapIfNecessary, a lone JSONObject becomes a one-element array; any other non-array
     * value gives null.
     */
    public static JSONArray extractJSONArray(Object obj, boolean wrapIfNecessary)
    {
        JSONArray json = null;
        if (obj != null)
        {
            if (obj instanceof JSONArray)
            {
                json = (JSONArray) obj;
            }
            else if (wrapIfNecessary && obj instanceof JSONObject)
            {
                json = new JSONArray();
                json.add(obj);
            }
        }
        return json;
    }

    public static JSONObject extractJSONObject(Object obj)
    {
        JSONObject json = null;
        if (obj != null)
        {
            if (obj instanceof JSONObject)
            {
                json = (JSONObject) obj;
            }
        }
        return json;
    }

    public static long extractLong(Object obj)
    {
        long value = 0;
        if (obj != null)
        {
            String str = JSONHelper.extractString(obj);
            if (str != null)
            {
                value = Long.parseLong(str);
            }
        }
        return value;
    }

    public static Number extractNumber(Object obj)
    {
        Number value = null;
        if (obj != null)
        {
            String str = JSONHelper.extractString(obj);
            if (str != null)
            {
                // Parsing goes through double, so integer text above 2^53 can lose precision
                // before reaching BBLNumber.
                value = BBLNumber.withDouble(Double.parseDouble(str));
            }
        }
        return value;
    }

    /**
     * Only String and Number are converted; a Boolean, JSONObject or JSONArray gives null.
     */
    public static String extractString(Object obj)
    {
        String str = null;
        if (obj != null)
        {
            if (obj instanceof String)
            {
                str = (String) obj;
            }
            else if (obj instanceof Number)
            {
                str = BBLNumber.getString((java.lang.Number) obj);
            }
        }
        return str;
    }
}
