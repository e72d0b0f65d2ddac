// Stand-in for the BI bus SDK enumeration UserCapabilityEnum: the user capabilities, one shared instance per XML value.
package com.norbevia.developer.schemas.bibus._3;

import java.util.HashMap;
import java.util.Map;

public class UserCapabilityEnum implements java.io.Serializable {
    private static final Map<String, UserCapabilityEnum> TABLE = new HashMap<String, UserCapabilityEnum>();

    public static final UserCapabilityEnum canUseMobileAdministration = new UserCapabilityEnum("canUseMobileAdministration");
    public static final UserCapabilityEnum canUseMobileService = new UserCapabilityEnum("canUseMobileService");
    public static final UserCapabilityEnum canUseServerAdministrationTool = new UserCapabilityEnum("canUseServerAdministrationTool");

    private final String value;

    protected UserCapabilityEnum(String value) {
        this.value = value;
        TABLE.put(value, this);
    }

    public String getValue() {
        return value;
    }

    public static UserCapabilityEnum fromValue(String value) {
        UserCapabilityEnum instance = TABLE.get(value);
        if (instance == null) {
            throw new IllegalArgumentException("no UserCapabilityEnum value " + value);
        }
        return instance;
    }

    public static UserCapabilityEnum fromString(String value) {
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
