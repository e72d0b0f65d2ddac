// Stand-in for the BI server's input-validator library: the request parameters handed to a validator.
package com.norbevia.validator.api;

import java.util.List;

public interface IParameterUpdater {
    /** Names of the parameters to check, in request order. */
    List<String> getParameterNames();

    /** Values of the named parameter (a name may repeat), empty when it is absent. */
    List<String> getParameterValues(String name);
}
