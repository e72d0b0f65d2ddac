// Stand-in for the BI bus SDK enumeration ContextOptionEnum: the names of the context request options, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class ContextOptionEnum implements java.io.Serializable {
    private static final Map<String, ContextOptionEnum> TABLE = new HashMap<String, ContextOptionEnum>();

    public static final ContextOptionEnum format = new ContextOptionEnum("format");
    public static final ContextOptionEnum selection = new ContextOptionEnum("selection");

    private final String value;

    protected ContextOptionEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static ContextOptionEnum fromValue(String value) {
        ContextOptionEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no ContextOptionEnum value " + value);
        }
        return instance;
    }

    public static ContextOptionEnum fromString(String value) {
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
