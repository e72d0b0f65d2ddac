// Stand-in for the BI server's input-validator library: the validator could not do its work (not a rejected input).
package com.norbevia.validator.api;

public class ValidatorException extends Exception {
    private static final long serialVersionUID = 1L;

    public ValidatorException(String message) {
        super(message);
    }
}
