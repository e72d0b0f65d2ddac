// Stand-in for the JSON4J class JSON (not served by any registry): parses JSON text, handing the tokenising on to org.json.
package com.ibm.json.java;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONTokener;

public class JSON {

    /** Parses a JSON object or array; other text, including a bare value, is an IOException. */
    public static JSONArtifact parse(String str) throws IOException {
        return parse(str, false);
    }

    /**
     * Parses a JSON object or array; with order true every object in it is an OrderedJSONObject
     * that keeps its members in the order of the text.
     */
    public static JSONArtifact parse(String str, boolean order) throws IOException {
        JSONTokener tokener = new JSONTokener(str);
        try {
            char c = tokener.nextClean();
            if (c == '{') {
                return JSONTextReader.readObject(tokener, order);
            }
            if (c == '[') {
                return JSONTextReader.readArray(tokener, order);
            }
            throw tokener.syntaxError("A JSON text must begin with '{' or '['");
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
