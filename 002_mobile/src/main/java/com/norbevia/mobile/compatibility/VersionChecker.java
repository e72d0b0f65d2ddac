/*
 * Keeps an ordered list of server version ranges and builds it step by step. addServer makes a new
 * range the current one, and the client-adding methods attach rules to that current range. Those
 * methods do nothing if no server has been added yet. checkCompatibility picks the first server
 * range containing the server version and passes the client check to it.
 */
package com.norbevia.mobile.compatibility;

import java.util.Vector;

public class VersionChecker {
    private Vector serverList;
    /**
     * The last range added by addServer, which receives any later client rules.
     */
    private ServerCompatibilityItem currentServer;

    public VersionChecker() {
        serverList = new Vector();
    }

    public void addServer(String versionLo, String versionHigh) {
        currentServer = new ServerCompatibilityItem(versionLo, versionHigh);
        serverList.addElement(currentServer);
    }

    public void addCompatibleClient(String platform, String versionLo, String versionHigh, String msgID) {
        if (currentServer != null) {
            currentServer.addCompatibleClient(platform, versionLo, versionHigh, msgID);
        }
    }

    public void addInCompatibleClient(String platform, String versionLo, String versionHigh, String msgID) {
        if (currentServer != null) {
            currentServer.addInCompatibleClient(platform, versionLo, versionHigh, msgID);
        }
    }

    // Return an object describing the result of compatibility check
    // Unknown if calling parms are missing or no server range matches
    public CompatibilityResult checkCompatibility(String platform, String clientVersion, String serverVersion) {
        // Make sure we get all of the parms
        if (platform != null && clientVersion != null && serverVersion != null) {
            for (int i = 0; i < serverList.size(); i++) {
                ServerCompatibilityItem sci = (ServerCompatibilityItem)serverList.elementAt(i);
                // Only the first matching range is consulted, even if later ranges also contain
                // the version.
                if (sci.inRange(serverVersion)) {
                    return sci.checkCompatibility(platform, clientVersion);
                }
            }

        }
        return new CompatibilityResult(CompatibilityResult.VERSION_UNKNOWN, "");
    }
}
