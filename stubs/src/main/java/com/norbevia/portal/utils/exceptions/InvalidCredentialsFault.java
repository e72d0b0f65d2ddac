// Stand-in for the BI portal framework's invalid-credentials fault: makes the portal ask the user to log on again.
package com.norbevia.portal.utils.exceptions;

public class InvalidCredentialsFault extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** messageKey names the message shown to the user; the two arguments fill it in (either may be null). */
    public InvalidCredentialsFault(String messageKey, Object firstArgument, Object secondArgument) {
        super(messageKey + (firstArgument != null ? " " + firstArgument : "") + (secondArgument != null ? " " + secondArgument : ""));
    }
}
