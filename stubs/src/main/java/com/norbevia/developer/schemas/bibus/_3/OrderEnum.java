// Stand-in for the BI bus SDK enumeration OrderEnum: the sort orders, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class OrderEnum implements java.io.Serializable {
    private static final Map<String, OrderEnum> TABLE = new HashMap<String, OrderEnum>();

    public static final OrderEnum ascending = new OrderEnum("ascending");

    private final String value;

    protected OrderEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static OrderEnum fromValue(String value) {
        OrderEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no OrderEnum value " + value);
        }
        return instance;
    }

    public static OrderEnum fromString(String value) {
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
