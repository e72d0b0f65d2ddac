// Stand-in for the BI server's CAM crypto factory: HTTP clients for calls to the BI server and the user-session token checker.
package com.norbevia.accman.jcam.crypto;

import com.norbevia.accman.jcam.crypto.misc.Configuration;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

public class CAMFactory {
    /**
     * System property with the secret that keys the user-session authenticity tokens; whoever
     * issues the tokens (the sign-on) must use the same secret. Without it the tokens are keyed by
     * a random secret made once per process.
     */
    public static final String SESSION_KEY_PROPERTY = "mobile.cam.sessionKey";

    private static final byte[] PROCESS_SESSION_KEY = new byte[32];
    static {
        new SecureRandom().nextBytes(PROCESS_SESSION_KEY);
    }

    private String serviceID;

    public CAMFactory() {
    }

    /** Checks that the configured HMAC algorithm is available to this JVM. */
    public CAMFactory(String component) throws CAMCryptoException {
        String algorithm = Configuration.getInstance().getHMACAlgorithm();
        try {
            Mac.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new CAMCryptoException("CAM crypto for " + component + ": HMAC algorithm " + algorithm + " is not available", e);
        }
    }

    /**
     * Reads the initialization document, e.g.
     * {@code <initializeDocument><serviceID>mobileService</serviceID></initializeDocument>}.
     */
    public void initialize(byte[] initializeDocument) throws CAMCryptoException {
        Document document;
        try {
            document = DocumentHelper.parseText(new String(initializeDocument, StandardCharsets.UTF_8));
        } catch (DocumentException e) {
            throw new CAMCryptoException("invalid CAM initialization document: " + e.getMessage(), e);
        }
        String id = document.getRootElement().elementTextTrim("serviceID");
        if (id == null || id.length() == 0) {
            throw new CAMCryptoException("the CAM initialization document names no serviceID");
        }
        serviceID = id;
    }

    /** A client that may be shared between threads; the factory must have been initialized. */
    public HttpClient createHttpClient() throws CAMCryptoException {
        if (serviceID == null) {
            throw new CAMCryptoException("the CAM crypto factory is not initialized");
        }
        return new HttpClient(new MultiThreadedHttpConnectionManager());
    }

    /** A client set up for the host of url (https uses the JVM's trust store). */
    public HttpClient createHttpClient(URL url) throws CAMCryptoException {
        HttpClient client = createHttpClient();
        client.getHostConfiguration().setHost(url.getHost(), url.getPort(), url.getProtocol());
        return client;
    }

    public UserSessionIDSession createUserSessionIDSession() {
        String configured = System.getProperty(SESSION_KEY_PROPERTY);
        byte[] secret = (configured != null && configured.length() > 0) ? configured.getBytes(StandardCharsets.UTF_8) : PROCESS_SESSION_KEY;
        String algorithm = Configuration.getInstance().getHMACAlgorithm();
        SecretKey key = new SecretKeySpec(secret, algorithm);
        return new UserSessionIDSession(algorithm, key);
    }
}
