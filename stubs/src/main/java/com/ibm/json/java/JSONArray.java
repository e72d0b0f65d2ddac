// Stand-in for the JSON4J class JSONArray (not served by any registry): a JSON array as an ArrayList, written as JSON text with org.json.
package com.ibm.json.java;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class JSONArray extends ArrayList implements JSONArtifact {
    private static final long serialVersionUID = 1L;

    /** Compact JSON text. */
    @Override
    public String toString() {
        return JSONTextWriter.write(this, false);
    }
}
