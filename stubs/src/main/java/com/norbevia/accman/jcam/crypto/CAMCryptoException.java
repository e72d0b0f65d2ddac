// Stand-in for the BI server's CAM crypto exception: a failure of the sign-on crypto services.
package com.norbevia.accman.jcam.crypto;

public class CAMCryptoException extends Exception {
    private static final long serialVersionUID = 1L;

    public CAMCryptoException(String message) {
        super(message);
    }

    public CAMCryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
