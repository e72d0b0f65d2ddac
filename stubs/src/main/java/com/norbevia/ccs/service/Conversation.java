// Stand-in for the BI server's report-data client library (CCS) conversation: the client side of one report-data-service conversation.
package com.norbevia.ccs.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties: "searchPath" (the report), "conversationID" (the service's id of the
 * conversation), "status" ("complete" when the requested output is ready) and
 * "SECONDARY_COMMANDS" (an ArrayList of the commands the service offers next, e.g. NEXT).
 */
public class Conversation {
    public static final String SEARCH_PATH = "searchPath";
    public static final String CONVERSATION_ID = "conversationID";
    public static final String STATUS = "status";
    public static final String SECONDARY_COMMANDS = "SECONDARY_COMMANDS";

    private final Object context;
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private ManagedAttachment attachment;

    /** context is what the conversation was opened with (the request's bus header, or the service). */
    public Conversation(Object context) {
        this.context = context;
    }

    public Object getContext() {
        return context;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    Map<String, Object> getProperties() {
        return properties;
    }

    /** The output received last, null when none has been received. */
    public ManagedAttachment getAttachment() {
        return attachment;
    }

    void setAttachment(ManagedAttachment attachment) {
        this.attachment = attachment;
    }
}
