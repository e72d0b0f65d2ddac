// Stand-in for the JSON4J class JSONObject (not served by any registry): a JSON object as a HashMap, parsed and written with org.json.
package com.ibm.json.java;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONTokener;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class JSONObject extends HashMap implements JSONArtifact {
    private static final long serialVersionUID = 1L;

    /** Parses text that holds a JSON object; anything else is an IOException. */
    public static JSONObject parse(String str) throws IOException {
        JSONTokener tokener = new JSONTokener(str);
        try {
            if (tokener.nextClean() != '{') {
                throw tokener.syntaxError("A JSON object text must begin with '{'");
            }
            return JSONTextReader.readObject(tokener, false);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Compact JSON text. */
    public String serialize() throws IOException {
        return serialize(false);
    }

    /** JSON text; verbose puts each member on its own indented line. */
    public String serialize(boolean verbose) throws IOException {
        try {
            return JSONTextWriter.write(this, verbose);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public String toString() {
        return JSONTextWriter.write(this, false);
    }
}
