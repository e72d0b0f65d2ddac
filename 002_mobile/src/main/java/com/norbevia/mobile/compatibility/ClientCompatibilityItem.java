/*
 * Describes one client rule: a platform name, a message ID and an inherited version range, matched
 * by exact platform name and a range test.
 */
package com.norbevia.mobile.compatibility;

public class ClientCompatibilityItem extends VersionRange {
    private String platform;
    private String msgID;

    public ClientCompatibilityItem (String platform, String versionLo, String versionHigh, String msgID) {
        super (versionLo, versionHigh);
        this.platform = platform;
        this.msgID = msgID;
    }

    public String getMsgID () {
        return msgID;
    }


    public boolean isCompatible (String platform, String version) {
        // A null platform never matches, and the comparison is case-sensitive.
        if (platform != null && this.platform.compareTo (platform) == 0) {
            if (inRange (version))
                return true;
        }
        return false;

    }

}
