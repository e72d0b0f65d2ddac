// Stand-in for the BI server's CAM HMAC token: a keyed hash over some data, written as text.
package com.norbevia.accman.jcam.crypto;

import com.norbevia.ccl4j.util.CCLWeb64;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;

/**
 * The token text is the algorithm name, ':' and the web64 HMAC of the data, e.g.
 * {@code HmacSHA256:q3Jx...}; the Mac must already be initialized with the key.
 */
public class GenericHMACToken {
    private final String algorithm;
    private final Mac mac;
    private final byte[] data;

    public GenericHMACToken(String algorithm, Mac mac, byte[] data) {
        this.algorithm = algorithm;
        this.mac = mac;
        this.data = data;
    }

    public void writeToken(OutputStream out) throws IOException {
        byte[] hmac = mac.doFinal(data);
        out.write((algorithm + ":" + CCLWeb64.encode(hmac)).getBytes(StandardCharsets.US_ASCII));
    }
}
