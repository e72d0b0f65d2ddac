/*
 * Null-tolerant accessors and setters for a JSONObject, mirroring JSONArrayUtil. Each typed getter
 * looks up the key and converts the value through JSONHelper. The two getters at the end instead
 * read a stored Number directly, without that string conversion.
 */
package com.norbevia.mobile.server.bbl;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class JSONObjectUtil
{
    public static int length(JSONObject jsonObject)
    {
        int size = 0;
        if (jsonObject != null)
        {
            size = jsonObject.size();
        }
        return size;
    }

    public static Object get(JSONObject jsonObject, Object key)
    {
        Object obj = null;
        if (jsonObject != null)
        {
            obj = jsonObject.get(key);
        }
        return obj;
    }

    public static boolean getBoolean(JSONObject jsonObject, Object key)
    {
        Object obj = JSONObjectUtil.get(jsonObject, key);
        return JSONHelper.extractBoolean(obj);
    }

    public static double getDouble(JSONObject jsonObject, Object key)
    {
        Object obj = JSONObjectUtil.get(jsonObject, key);
        return JSONHelper.extractDouble(obj);
    }

    public static int getInt(JSONObject jsonObject, Object key)
    {
        Object obj = JSONObjectUtil.get(jsonObject, key);
        return JSONHelper.extractInt(obj);
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, Object key)
    {
        // Defaults to wrapping, so {"items": {...}} read with key items gives a one-element array
        // holding that object; a missing key still gives null.
        return JSONObjectUtil.getJSONArray(jsonObject, key, true);
    }

    public static JSONArray getJSONArray(JSONObject jsonObject, Object key, boolean wrapValueIfNecessaryAndKeyExists)
    {
        Object obj = JSONObjectUtil.get(jsonObject, key);
        return JSONHelper.extractJSONArray(obj, wrapValueIfNecessaryAndKeyExists);
    }

    public static JSONObject getJSONObject(JSONObject jsonObject, Object key)
    {
        Object obj = JSONObjectUtil.get(jsonObject, key);
        return JSONHelper.extractJSONObject(obj);
    }

    /**
     * A missing or null value gives 0, not -1 as in getInt.
     */
    public static long getLong(JSONObject jsonObject, Object key)
    {
        Object obj = JSONObjectUtil.get(jsonObject, key);
        return JSONHelper.extractLong(obj);
    }

    public static Number getNumber(JSONObject jsonObject, Object key)
    {
        Object obj = JSONObjectUtil.get(jsonObject, key);
        return JSONHelper.extractNumber(obj);
    }

    public static String getString(JSONObject jsonObject, Object key)
    {
        Object obj = JSONObjectUtil.get(jsonObject, key);
        return JSONHelper.extractString(obj);
    }

    public static void put(JSONObject jsonObject, String key, Object value)
    {
        put(jsonObject, key, value, null);
    }

    /**
     * A null object is a silent no-op; a null key or value is skipped and, when a logger is given,
     * reported through warnv.
     */
    public static void put(JSONObject jsonObject, String key, Object value, IBBLLogger logger)
    {
        if (jsonObject != null)
        {
            if (key != null && value != null)
            {
                jsonObject.put(key, value);
            }
            else if (logger != null)
            {
                logger.warnv("Failed to add key: %s and value: %s to BBLJSONObject", key, value);
            }
        }
    }

    // These functions read a Number value stored under the given name
    public static int getIntFromLong(JSONObject json, String name)
    {
        // Unlike getInt, json must be non-null, and a String value such as "5" is ignored and
        // gives -1; intValue truncates, so 2.9 gives 2.
        int ret = -1;
        Object object = json.get(name);
        if (object != null && object instanceof Number)
        {
            Number numberObject = (Number) object;
            // A Long beyond int range wraps under intValue, so 4294967297 gives 1.
            ret = numberObject.intValue();
        }
        return ret;
    }

    public static Number getNumberFromLong(JSONObject json, String name)
    {
        Number ret = null;
        // Returns the stored Number unchanged, with no BBLNumber conversion; a non-Number value
        // gives null.
        Object object = json.get(name);
        if (object != null && object instanceof Number)
        {
            ret = (Number) object;
        }
        return ret;
    }
}
