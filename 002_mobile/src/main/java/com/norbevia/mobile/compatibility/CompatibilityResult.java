/*
 * Holds a compatibility verdict, which is one of the three string constants below rather than a
 * boolean, together with a message ID; the checkers give an empty message ID for the unknown case.
 */
package com.norbevia.mobile.compatibility;

public class CompatibilityResult {
    public static final String VERSION_UNKNOWN = "unknown";
    public static final String VERSION_INCOMPATIBLE = "false";
    public static final String VERSION_COMPATIBLE = "true";
    private String verCompatibility;
    private String msgID;

    public CompatibilityResult (String verCompatibility, String msgID) {
        this.verCompatibility = verCompatibility;
        this.msgID = msgID;
    }

    public String getMsgID () {
        return msgID;
    }


    public String getCompatibility () {
        return verCompatibility;
    }

}
