/*
 * Reads and writes configuration values kept as strings in a Hashtable supplied by the caller. The
 * table is held by reference, not copied, so changes made elsewhere show through. Each typed
 * getter looks up the string and returns the default when it is absent; otherwise it parses the
 * string, and a numeric parse failure also falls back to the default.
 */
package com.norbevia.mobile.configuration;

import java.util.Hashtable;

/**
 * Simple implementation of the configuration interface, that holds properties in a hashtable
 */
public class HashtableConfiguration implements IConfiguration {

    private Hashtable hashtable;

    public HashtableConfiguration(Hashtable hashtable) {
        this.hashtable = hashtable;
    }

    public String getString(String propName, String defaultValue) {
        // Values are cast to String, so a non-String value placed directly in the table throws
        // ClassCastException here and in every getter.
        String value = (String) hashtable.get(propName);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }

    public int getInt(String propName, int defaultValue) {
        String value = (String) hashtable.get(propName);
        if (value == null) {
            return defaultValue;
        } else {
            try {
                // Example: "12" gives 12, while "12.5" or "abc" gives defaultValue.
                return Integer.parseInt(value);
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
    }

    public boolean getBoolean(String propName, boolean defaultValue) {
        String value = (String) hashtable.get(propName);
        if (value == null) {
            return defaultValue;
        } else {
            // Any present value other than a case-insensitive "true" yields false, not the
            // default. For example, "yes" returns false.
            if (value.equalsIgnoreCase("true")) {
                return true;
            } else {
                return false;
            }
        }
    }

    public long getLong(String propName, long defaultValue) {
        String value = (String) hashtable.get(propName);
        if (value == null) {
            return defaultValue;
        } else {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
    }

    public float getFloat(String propName, float defaultValue) {
        String value = (String) hashtable.get(propName);
        if (value == null) {
            return defaultValue;
        } else {
            try {
                return Float.parseFloat(value);
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
    }

    /**
     * Hashtable rejects a null value with NullPointerException, so a property cannot be removed
     * through this method.
     */
    public void setString(String propName, String value) {
        hashtable.put(propName, value);
    }

    public void setInt(String propName, int value) {
        hashtable.put(propName, Integer.toString(value));
    }

}
