/*
 * Null-tolerant accessors for a JSONArray. Each typed getter fetches the element with get and
 * converts it through JSONHelper, so a null array acts like a missing element and yields that
 * converter's default.
 */
package com.norbevia.mobile.server.bbl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class JSONArrayUtil
{
    public static int length(JSONArray jsonArray)
    {
        int length = 0;
        if (jsonArray != null)
        {
            length = jsonArray.size();
        }
        return length;
    }

    /**
     * A null array gives null; otherwise the index goes straight to the array, with no range check
     * here.
     */
    public static Object get(JSONArray jsonArray, int index)
    {
        Object obj = null;
        if (jsonArray != null)
        {
            obj = jsonArray.get(index);
        }
        return obj;
    }

    public static boolean getBoolean(JSONArray jsonArray, int index)
    {
        Object obj = JSONArrayUtil.get(jsonArray, index);
        return JSONHelper.extractBoolean(obj);
    }

    public static double getDouble(JSONArray jsonArray, int index)
    {
        Object obj = JSONArrayUtil.get(jsonArray, index);
        return JSONHelper.extractDouble(obj);
    }

    /**
     * A missing or null element gives -1, not 0, matching JSONHelper.extractInt; a string element
     * "5" gives 5.
     */
    public static int getInt(JSONArray jsonArray, int index)
    {
        Object obj = JSONArrayUtil.get(jsonArray, index);
        return JSONHelper.extractInt(obj);
    }

    /**
     * Never wraps: an element holding a JSONObject gives null here, unlike
     * JSONObjectUtil.getJSONArray with its default wrapping.
     */
    public static JSONArray getJSONArray(JSONArray jsonArray, int index)
    {
        Object obj = JSONArrayUtil.get(jsonArray, index);
        return JSONHelper.extractJSONArray(obj);
    }

    public static JSONObject getJSONObject(JSONArray jsonArray, int index)
    {
        Object obj = JSONArrayUtil.get(jsonArray, index);
        return JSONHelper.extractJSONObject(obj);
    }

    public static long getLong(JSONArray jsonArray, int index)
    {
        Object obj = JSONArrayUtil.get(jsonArray, index);
        return JSONHelper.extractLong(obj);
    }

    public static Number getNumber(JSONArray jsonArray, int index)
    {
        Object obj = JSONArrayUtil.get(jsonArray, index);
        return JSONHelper.extractNumber(obj);
    }

    public static String getString(JSONArray jsonArray, int index)
    {
        Object obj = JSONArrayUtil.get(jsonArray, index);
        return JSONHelper.extractString(obj);
    }

    /**
     * A null array or null value is silently skipped, so null is never stored.
     */
    public static void put(JSONArray jsonArray, Object value)
    {
        if (jsonArray != null && value != null)
        {
            jsonArray.add(value);
        }
    }

}
