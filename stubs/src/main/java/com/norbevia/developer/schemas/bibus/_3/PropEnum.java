// Stand-in for the BI bus SDK enumeration PropEnum: the names of the content store object properties, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class PropEnum implements java.io.Serializable {
    private static final Map<String, PropEnum> TABLE = new HashMap<String, PropEnum>();

    /**
     * Only these fourteen property names exist here, so fromValue and fromString throw
     * IllegalArgumentException for any other name. The SDK's Axis-generated enumeration defines
     * far more, each paired with a string constant such as _base.
     */
    public static final PropEnum base = new PropEnum("base");
    public static final PropEnum defaultName = new PropEnum("defaultName");
    public static final PropEnum modificationTime = new PropEnum("modificationTime");
    public static final PropEnum name = new PropEnum("name");
    public static final PropEnum objectClass = new PropEnum("objectClass");
    public static final PropEnum options = new PropEnum("options");
    public static final PropEnum permissions = new PropEnum("permissions");
    public static final PropEnum routingServerGroup = new PropEnum("routingServerGroup");
    public static final PropEnum searchPath = new PropEnum("searchPath");
    public static final PropEnum specification = new PropEnum("specification");
    public static final PropEnum state = new PropEnum("state");
    public static final PropEnum storeID = new PropEnum("storeID");
    public static final PropEnum target = new PropEnum("target");
    public static final PropEnum userCapabilities = new PropEnum("userCapabilities");

    private final String value;

    protected PropEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static PropEnum fromValue(String value) {
        PropEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no PropEnum value " + value);
        }
        return instance;
    }

    public static PropEnum fromString(String value) {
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
