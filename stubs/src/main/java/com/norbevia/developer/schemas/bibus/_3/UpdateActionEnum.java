// Stand-in for the BI bus SDK enumeration UpdateActionEnum: what an add does when the object exists, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class UpdateActionEnum implements java.io.Serializable {
    private static final Map<String, UpdateActionEnum> TABLE = new HashMap<String, UpdateActionEnum>();

    public static final UpdateActionEnum fail = new UpdateActionEnum("fail");

    private final String value;

    protected UpdateActionEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static UpdateActionEnum fromValue(String value) {
        UpdateActionEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no UpdateActionEnum value " + value);
        }
        return instance;
    }

    public static UpdateActionEnum fromString(String value) {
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
