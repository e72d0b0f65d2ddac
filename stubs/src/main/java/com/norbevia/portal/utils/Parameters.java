// Stand-in for the BI portal framework's request parameters: the form and query fields of one request.
package com.norbevia.portal.utils;

import java.util.Map;

public class Parameters {
    private final Map<String, String> values;

    public Parameters(Map<String, String> values) {
        this.values = values;
    }

    /** Value of the named parameter, null when it is absent. */
    public String getValue(String name) {
        return values.get(name);
    }
}
