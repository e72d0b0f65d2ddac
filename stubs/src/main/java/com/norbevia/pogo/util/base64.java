// Stand-in for the dispatcher SDK class com.norbevia.pogo.util.base64: Base64 encoding in the dispatcher's variants.
package com.norbevia.pogo.util;

import java.util.Base64;

public class base64
{
    /**
     * Flag for the URL and file name safe alphabet ('-' and '_') without '=' padding, as used in
     * URL paths.
     */
    public static final int URL_SAFE = 2;

    /**
     * @param flags URL_SAFE, or 0 for the standard alphabet with padding
     */
    public static String encode(int flags, byte[] data)
    {
        if ((flags & URL_SAFE) != 0) {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        }
        return Base64.getEncoder().encodeToString(data);
    }
}
