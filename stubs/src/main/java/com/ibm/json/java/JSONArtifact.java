// Stand-in for the JSON4J type JSONArtifact (not served by any registry): what JSON.parse returns, a JSONObject or a JSONArray.
package com.ibm.json.java;

public interface JSONArtifact {
}
