// Stand-in for the BI bus SDK enumeration ContextFormatEnum: the formats of a context request, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class ContextFormatEnum implements java.io.Serializable {
    private static final Map<String, ContextFormatEnum> TABLE = new HashMap<String, ContextFormatEnum>();

    public static final ContextFormatEnum initializer = new ContextFormatEnum("initializer");

    private final String value;

    protected ContextFormatEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static ContextFormatEnum fromValue(String value) {
        ContextFormatEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no ContextFormatEnum value " + value);
        }
        return instance;
    }

    public static ContextFormatEnum fromString(String value) {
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
