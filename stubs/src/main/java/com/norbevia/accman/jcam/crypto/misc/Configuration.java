// Stand-in for the BI server's CAM crypto configuration: the algorithms the crypto services use.
package com.norbevia.accman.jcam.crypto.misc;

public class Configuration implements IConfiguration {
    /** System property naming the HMAC algorithm; HmacSHA256 when not set. */
    public static final String HMAC_ALGORITHM_PROPERTY = "mobile.cam.hmacAlgorithm";

    private static final Configuration INSTANCE = new Configuration();

    public static IConfiguration getInstance() {
        return INSTANCE;
    }

    public String getHMACAlgorithm() {
        return System.getProperty(HMAC_ALGORITHM_PROPERTY, "HmacSHA256");
    }
}
