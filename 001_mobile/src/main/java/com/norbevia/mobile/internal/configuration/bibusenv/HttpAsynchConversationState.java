/*
 * Source of an app's conversation state as a JSON object.
 */
package com.norbevia.mobile.internal.configuration.bibusenv;

import com.ibm.json.java.JSONObject;

public interface HttpAsynchConversationState {
    JSONObject getConversationState() throws Exception;
}
