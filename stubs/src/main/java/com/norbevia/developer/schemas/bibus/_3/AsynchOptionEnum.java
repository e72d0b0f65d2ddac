// Stand-in for the BI bus SDK enumeration AsynchOptionEnum: the names of the asynchronous call options, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class AsynchOptionEnum implements java.io.Serializable {
    private static final Map<String, AsynchOptionEnum> TABLE = new HashMap<String, AsynchOptionEnum>();

    public static final AsynchOptionEnum primaryWaitThreshold = new AsynchOptionEnum("primaryWaitThreshold");
    public static final AsynchOptionEnum secondaryWaitThreshold = new AsynchOptionEnum("secondaryWaitThreshold");

    private final String value;

    protected AsynchOptionEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static AsynchOptionEnum fromValue(String value) {
        AsynchOptionEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no AsynchOptionEnum value " + value);
        }
        return instance;
    }

    public static AsynchOptionEnum fromString(String value) {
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
