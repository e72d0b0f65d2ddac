// Stand-in for the JSON4J class XMLToJSONTransformer (not served by any registry): XML to JSON text, the XML read by org.json's XML converter.
package com.ibm.json.xml;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.XML;
import org.xml.sax.SAXException;

/**
 * The document element becomes the single member of the result, keyed by its tag. An element
 * with only text becomes that text; otherwise it becomes an object whose members are its
 * attributes, its child elements keyed by tag (repeated children as an array) and its text under
 * "content". All values stay strings.
 */
public class XMLToJSONTransformer {

    /** Compact JSON text of the XML document read from xml (UTF-8). */
    public static String transform(InputStream xml) throws SAXException, IOException {
        return convert(xml).serialize(false);
    }

    /** Writes the JSON text of the XML document to json in UTF-8; verbose indents it. */
    public static void transform(InputStream xml, OutputStream json, boolean verbose) throws SAXException, IOException {
        json.write(convert(xml).serialize(verbose).getBytes(StandardCharsets.UTF_8));
        json.flush();
    }

    private static JSONObject convert(InputStream xml) throws SAXException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = xml.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        try {
            return (JSONObject) copy(XML.toJSONObject(bytes.toString(StandardCharsets.UTF_8.name()), true));
        } catch (JSONException e) {
            throw new SAXException(e.getMessage(), e);
        }
    }

    private static Object copy(Object value) {
        if (value instanceof org.json.JSONObject) {
            org.json.JSONObject source = (org.json.JSONObject) value;
            JSONObject target = new JSONObject();
            for (String key : source.keySet()) {
                target.put(key, copy(source.get(key)));
            }
            return target;
        }
        if (value instanceof org.json.JSONArray) {
            org.json.JSONArray source = (org.json.JSONArray) value;
            JSONArray target = new JSONArray();
            for (int i = 0; i < source.length(); i++) {
                target.add(copy(source.get(i)));
            }
            return target;
        }
        if (value == org.json.JSONObject.NULL) {
            return null;
        }
        return value;
    }
}
