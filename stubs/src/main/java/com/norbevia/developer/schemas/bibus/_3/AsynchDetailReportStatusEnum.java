// Stand-in for the BI bus SDK enumeration AsynchDetailReportStatusEnum: the status of a report run, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class AsynchDetailReportStatusEnum implements java.io.Serializable {
    private static final Map<String, AsynchDetailReportStatusEnum> TABLE = new HashMap<String, AsynchDetailReportStatusEnum>();

    public static final AsynchDetailReportStatusEnum prompting = new AsynchDetailReportStatusEnum("prompting");

    private final String value;

    protected AsynchDetailReportStatusEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static AsynchDetailReportStatusEnum fromValue(String value) {
        AsynchDetailReportStatusEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no AsynchDetailReportStatusEnum value " + value);
        }
        return instance;
    }

    public static AsynchDetailReportStatusEnum fromString(String value) {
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
