package com.norbevia.mobile.server.core;

import java.util.AbstractMap;

/**
 * One configuration property as a name/value pair; the value may be null.
 */
public class SCConfigurationProperty extends AbstractMap.SimpleImmutableEntry<String, String> {

    private static final long serialVersionUID = 1L;

    public SCConfigurationProperty(String name, String value) {
        // Immutable: setValue throws UnsupportedOperationException. Equality and hash use both
        // name and value.
        super(name, value);
    }
}
