// Stand-in for the BI server's startup-configuration exception (cclcfgapi): carries a numeric error code.
package com.norbevia.cclcfgapi;

public class CCLConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The startup configuration file is missing or cannot be read. */
    public static final int FILE_NOT_READABLE = 1;
    /** The startup configuration file is not well-formed XML. */
    public static final int FILE_NOT_PARSEABLE = 2;

    public CCLConfigurationException(int code) {
        this(code, null, null);
    }

    CCLConfigurationException(int code, String detail, Throwable cause) {
        super("CCL configuration error " + code + (detail != null ? ": " + detail : ""), cause);
    }
}
