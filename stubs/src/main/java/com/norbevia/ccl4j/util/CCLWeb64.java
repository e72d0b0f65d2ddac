// Stand-in for the BI server's CCL utility class CCLWeb64: URL-safe base64 ("web64") over java.util.Base64.
package com.norbevia.ccl4j.util;

import java.util.Base64;

public class CCLWeb64 {

    /** URL- and cookie-safe base64 ('-' and '_' for '+' and '/'), without padding. */
    public static String encode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /** Decodes web64 text, with or without padding; malformed text is an IllegalArgumentException. */
    public static byte[] decode(String text) {
        return Base64.getUrlDecoder().decode(text);
    }
}
