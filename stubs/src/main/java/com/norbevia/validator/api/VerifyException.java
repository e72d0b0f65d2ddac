// Stand-in for the BI server's input-validator library: a request parameter failed validation.
package com.norbevia.validator.api;

public class VerifyException extends Exception {
    private static final long serialVersionUID = 1L;

    public VerifyException(String message) {
        super(message);
    }
}
