/*
 * Declares a validator that is configured through boolean properties set by integer id and that
 * validates parameters through an IParameterUpdater, reporting failures as checked exceptions.
 */
package com.norbevia.mobile.server.validation;

import com.norbevia.validator.api.IParameterUpdater;
import com.norbevia.validator.api.ValidatorException;
import com.norbevia.validator.api.VerifyException;

public interface INorbeviaValidator {
    public static final int PROP_BOOL_IGNORE_UNKNOWN_PARAMETERS = 0;

    void setProperty(int id, boolean flag) throws ValidatorException;

    void validate(IParameterUpdater updater) throws VerifyException, ValidatorException;
}
