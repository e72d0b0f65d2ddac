// Part of the JSON4J stand-in: builds JSONObject/JSONArray trees from an org.json tokenizer, which reads the strings, numbers and literals.
package com.ibm.json.java;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.json.JSONTokener;

final class JSONTextReader {

    private JSONTextReader() {
    }

    /** Reads the members of an object whose '{' has been read. */
    static JSONObject readObject(JSONTokener tokener, boolean order) {
        JSONObject object = order ? new OrderedJSONObject() : new JSONObject();
        char c = tokener.nextClean();
        if (c == '}') {
            return object;
        }
        tokener.back();
        while (true) {
            // Keys may be quoted or, as org.json reads them, bare words (e.g. {inbox:true}).
            c = tokener.nextClean();
            String key;
            if (c == '"' || c == '\'') {
                key = tokener.nextString(c);
            } else {
                tokener.back();
                key = tokener.nextValue().toString();
            }
            if (tokener.nextClean() != ':') {
                throw tokener.syntaxError("Expected a ':' after a key");
            }
            object.put(key, readValue(tokener, order));
            c = tokener.nextClean();
            if (c == '}') {
                return object;
            }
            if (c != ',') {
                throw tokener.syntaxError("Expected a ',' or '}'");
            }
        }
    }

    /** Reads the elements of an array whose '[' has been read. */
    static JSONArray readArray(JSONTokener tokener, boolean order) {
        JSONArray array = new JSONArray();
        char c = tokener.nextClean();
        if (c == ']') {
            return array;
        }
        tokener.back();
        while (true) {
            array.add(readValue(tokener, order));
            c = tokener.nextClean();
            if (c == ']') {
                return array;
            }
            if (c != ',') {
                throw tokener.syntaxError("Expected a ',' or ']'");
            }
        }
    }

    /**
     * Objects and arrays are built here; strings, numbers, true, false and null are read by
     * org.json. Integers become Long and decimals Double.
     */
    private static Object readValue(JSONTokener tokener, boolean order) {
        char c = tokener.nextClean();
        if (c == '{') {
            return readObject(tokener, order);
        }
        if (c == '[') {
            return readArray(tokener, order);
        }
        if (c == '"' || c == '\'') {
            return tokener.nextString(c);
        }
        tokener.back();
        Object value = tokener.nextValue();
        if (value == org.json.JSONObject.NULL) {
            return null;
        }
        if (value instanceof String) {
            throw tokener.syntaxError("Unquoted text is not a JSON value: " + value);
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return Long.valueOf(((Number) value).longValue());
        }
        if (value instanceof BigInteger && ((BigInteger) value).bitLength() < 64) {
            return Long.valueOf(((BigInteger) value).longValue());
        }
        if (value instanceof BigDecimal || value instanceof Float) {
            return Double.valueOf(((Number) value).doubleValue());
        }
        return value;
    }
}
