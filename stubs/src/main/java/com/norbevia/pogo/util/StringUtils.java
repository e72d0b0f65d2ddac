// Stand-in for the dispatcher SDK class com.norbevia.pogo.util.StringUtils: string helpers.
package com.norbevia.pogo.util;

import java.util.UUID;

public class StringUtils
{
    /**
     * A value unique in time and space (a random UUID without dashes), e.g. for a MIME boundary.
     */
    public static String getUniqueValue()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
