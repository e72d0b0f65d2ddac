// Stand-in for the BI bus SDK enumeration FormatEnum: the formats of a form field value, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class FormatEnum implements java.io.Serializable {
    private static final Map<String, FormatEnum> TABLE = new HashMap<String, FormatEnum>();

    public static final FormatEnum not_encrypted = new FormatEnum("not_encrypted");

    private final String value;

    protected FormatEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static FormatEnum fromValue(String value) {
        FormatEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no FormatEnum value " + value);
        }
        return instance;
    }

    public static FormatEnum fromString(String value) {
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
