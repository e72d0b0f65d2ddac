// Stand-in for the BI bus SDK enumeration ClassEnum: the object classes of the content store, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class ClassEnum implements java.io.Serializable {
    private static final Map<String, ClassEnum> TABLE = new HashMap<String, ClassEnum>();

    public static final ClassEnum account = new ClassEnum("account");
    public static final ClassEnum analysis = new ClassEnum("analysis");
    public static final ClassEnum capability = new ClassEnum("capability");
    public static final ClassEnum configuration = new ClassEnum("configuration");
    public static final ClassEnum content = new ClassEnum("content");
    public static final ClassEnum dashboard = new ClassEnum("dashboard");
    public static final ClassEnum directory = new ClassEnum("directory");
    public static final ClassEnum folder = new ClassEnum("folder");
    public static final ClassEnum group = new ClassEnum("group");
    public static final ClassEnum interactiveReport = new ClassEnum("interactiveReport");
    public static final ClassEnum mobileService = new ClassEnum("mobileService");
    public static final ClassEnum namespace = new ClassEnum("namespace");
    public static final ClassEnum output = new ClassEnum("output");
    public static final ClassEnum _package = new ClassEnum("package");
    public static final ClassEnum query = new ClassEnum("query");
    public static final ClassEnum report = new ClassEnum("report");
    public static final ClassEnum reportVersion = new ClassEnum("reportVersion");
    public static final ClassEnum reportView = new ClassEnum("reportView");
    public static final ClassEnum runTimeState = new ClassEnum("runTimeState");
    public static final ClassEnum securedFunction = new ClassEnum("securedFunction");
    public static final ClassEnum session = new ClassEnum("session");
    public static final ClassEnum shortcut = new ClassEnum("shortcut");

    private final String value;

    protected ClassEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static ClassEnum fromValue(String value) {
        ClassEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no ClassEnum value " + value);
        }
        return instance;
    }

    public static ClassEnum fromString(String value) {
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
