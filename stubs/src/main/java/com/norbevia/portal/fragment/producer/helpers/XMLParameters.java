// Stand-in for the BI portal framework's fragment interaction parameters: the parameters of one interaction, in request order.
package com.norbevia.portal.fragment.producer.helpers;

import java.util.ArrayList;

public class XMLParameters extends ArrayList<XMLParameter> {
    private static final long serialVersionUID = 1L;

    /** Value of the first parameter with that name, null when there is none. */
    public String getValue(String name) {
        for (XMLParameter parameter : this) {
            if (name.equals(parameter.getName())) {
                return parameter.getValue();
            }
        }
        return null;
    }
}
