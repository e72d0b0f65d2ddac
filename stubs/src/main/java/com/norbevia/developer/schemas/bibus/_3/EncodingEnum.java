// Stand-in for the BI bus SDK enumeration EncodingEnum: the attachment encodings, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class EncodingEnum implements java.io.Serializable {
    private static final Map<String, EncodingEnum> TABLE = new HashMap<String, EncodingEnum>();

    public static final EncodingEnum MIME = new EncodingEnum("MIME");

    private final String value;

    protected EncodingEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static EncodingEnum fromValue(String value) {
        EncodingEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no EncodingEnum value " + value);
        }
        return instance;
    }

    public static EncodingEnum fromString(String value) {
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
