package com.norbevia.mobile.server.validation;

import com.norbevia.validator.api.IParameterUpdater;
import com.norbevia.validator.api.ValidatorException;
import com.norbevia.validator.api.VerifyException;

import java.util.Locale;

/**
 * Validator of request parameters. It holds no rules for particular parameters, so it applies the
 * checks every parameter gets: names and values free of control characters (tab, carriage return
 * and line feed allowed) and values free of script (a script tag or a javascript: URL). Without
 * PROP_BOOL_IGNORE_UNKNOWN_PARAMETERS every parameter counts as unknown and is rejected.
 */
public class VerifySessionAdaptor implements INorbeviaValidator {

    private boolean ignoreUnknownParameters = false;

    public VerifySessionAdaptor() {
    }

    @Override
    public void setProperty(int id, boolean flag) throws ValidatorException {
        // Only this one property is known. Any other id fails instead of being ignored.
        if (id != PROP_BOOL_IGNORE_UNKNOWN_PARAMETERS) {
            throw new ValidatorException("unknown validator property " + id);
        }
        ignoreUnknownParameters = flag;
    }

    @Override
    public void validate(IParameterUpdater updater) throws VerifyException, ValidatorException {
        for (String name : updater.getParameterNames()) {
            // Checked for each name, so a request without parameters passes even when unknown
            // parameters are not ignored.
            if (!ignoreUnknownParameters) {
                throw new VerifyException("unknown parameter '" + name + "'");
            }
            if (hasControlCharacter(name)) {
                throw new VerifyException("parameter name with a control character");
            }
            for (String value : updater.getParameterValues(name)) {
                // A null value has nothing to check.
                if (value == null) {
                    continue;
                }
                if (hasControlCharacter(value)) {
                    throw new VerifyException("parameter '" + name + "' has a control character");
                }
                // A fixed locale keeps lower-casing the same on every host, so "<SCRIPT" and
                // "JavaScript:" always match.
                String lowerCaseValue = value.toLowerCase(Locale.ENGLISH);
                if (lowerCaseValue.contains("<script") || lowerCaseValue.contains("javascript:")) {
                    throw new VerifyException("parameter '" + name + "' holds script");
                }
            }
        }
    }

    private static boolean hasControlCharacter(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // isISOControl covers U+0000 to U+001F and U+007F to U+009F. Of those, only tab,
            // carriage return and line feed pass.
            if (Character.isISOControl(c) && c != '\t' && c != '\r' && c != '\n') {
                return true;
            }
        }
        return false;
    }
}
