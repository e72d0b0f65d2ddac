// Stand-in for the BI portal framework's fragment interaction parameter: one name and value.
package com.norbevia.portal.fragment.producer.helpers;

public class XMLParameter {
    private final String name;
    private final String value;

    public XMLParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
