// Stand-in for the BI server's CAM crypto configuration interface.
package com.norbevia.accman.jcam.crypto.misc;

public interface IConfiguration {
    /** JCE name of the HMAC algorithm for signed tokens, e.g. HmacSHA256. */
    String getHMACAlgorithm();
}
