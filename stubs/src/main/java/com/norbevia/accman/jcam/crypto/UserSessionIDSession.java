// Stand-in for the BI server's CAM user-session crypto session: issues and checks authenticity (CSRF) tokens bound to a user session ID.
package com.norbevia.accman.jcam.crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class UserSessionIDSession {
    /** verifyAuthenticityToken result: the token was made for the data with this session's key. */
    public static final int TOKEN_VALID = 1;
    /** verifyAuthenticityToken result: the token does not match the data. */
    public static final int TOKEN_INVALID = 0;

    private final String algorithm;
    private final SecretKey key;

    UserSessionIDSession(String algorithm, SecretKey key) {
        this.algorithm = algorithm;
        this.key = key;
    }

    /** The token for data (a user session ID), as GenericHMACToken writes it with this session's key. */
    public byte[] createAuthenticityToken(byte[] data) throws CAMCryptoException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new GenericHMACToken(algorithm, newMac(), data).writeToken(out);
            return out.toByteArray();
        } catch (GeneralSecurityException | IOException e) {
            throw new CAMCryptoException("unable to create an authenticity token: " + e.getMessage(), e);
        }
    }

    /** TOKEN_VALID when token is the authenticity token of data, else TOKEN_INVALID. */
    public int verifyAuthenticityToken(byte[] token, byte[] data) {
        try {
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            new GenericHMACToken(algorithm, newMac(), data).writeToken(expected);
            return MessageDigest.isEqual(expected.toByteArray(), token) ? TOKEN_VALID : TOKEN_INVALID;
        } catch (GeneralSecurityException | IOException e) {
            return TOKEN_INVALID;
        }
    }

    private Mac newMac() throws GeneralSecurityException {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(key);
        return mac;
    }
}
