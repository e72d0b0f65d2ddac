// Stand-in for the BI bus SDK enumeration RunOptionEnum: the names of the report run options, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class RunOptionEnum implements java.io.Serializable {
    private static final Map<String, RunOptionEnum> TABLE = new HashMap<String, RunOptionEnum>();

    public static final RunOptionEnum attachmentEncoding = new RunOptionEnum("attachmentEncoding");
    public static final RunOptionEnum outputFormat = new RunOptionEnum("outputFormat");
    public static final RunOptionEnum prompt = new RunOptionEnum("prompt");
    public static final RunOptionEnum promptFormat = new RunOptionEnum("promptFormat");
    public static final RunOptionEnum saveOutput = new RunOptionEnum("saveOutput");
    public static final RunOptionEnum xslURL = new RunOptionEnum("xslURL");

    private final String value;

    protected RunOptionEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static RunOptionEnum fromValue(String value) {
        RunOptionEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no RunOptionEnum value " + value);
        }
        return instance;
    }

    public static RunOptionEnum fromString(String value) {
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
