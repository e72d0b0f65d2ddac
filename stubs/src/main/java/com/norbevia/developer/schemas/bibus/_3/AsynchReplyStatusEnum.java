// Stand-in for the BI bus SDK enumeration AsynchReplyStatusEnum: the status of an asynchronous reply, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class AsynchReplyStatusEnum implements java.io.Serializable {
    private static final Map<String, AsynchReplyStatusEnum> TABLE = new HashMap<String, AsynchReplyStatusEnum>();

    public static final AsynchReplyStatusEnum complete = new AsynchReplyStatusEnum("complete");
    public static final AsynchReplyStatusEnum conversationComplete = new AsynchReplyStatusEnum("conversationComplete");
    public static final AsynchReplyStatusEnum stillWorking = new AsynchReplyStatusEnum("stillWorking");
    public static final AsynchReplyStatusEnum working = new AsynchReplyStatusEnum("working");

    private final String value;

    protected AsynchReplyStatusEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static AsynchReplyStatusEnum fromValue(String value) {
        AsynchReplyStatusEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no AsynchReplyStatusEnum value " + value);
        }
        return instance;
    }

    public static AsynchReplyStatusEnum fromString(String value) {
        return fromValue(value);
    }

    public String toString() {
        return value;
    }

    // keeps one instance per value across serialization, since callers compare with ==
    private Object readResolve() {
        return fromValue(value);
    }
}
