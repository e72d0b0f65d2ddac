/*
 * Holds one server version range with two ordered lists of client rules. checkCompatibility scans
 * the compatible list first and then the incompatible list. It returns the first rule whose
 * platform and version match, along with that rule's message ID. A client matching neither list
 * gets an unknown result. Because compatible rules are checked first, a client matching both lists
 * is reported compatible.
 */
package com.norbevia.mobile.compatibility;

import java.util.Vector;

public class ServerCompatibilityItem extends VersionRange {
    private Vector compatibleClients;
    private Vector inCompatibleClients;


    public ServerCompatibilityItem (String versionLo, String versionHigh) {
        super (versionLo, versionHigh);
        compatibleClients = new Vector ();
        inCompatibleClients = new Vector ();
    }

    public void addCompatibleClient (String platform, String versionLo, String versionHigh, String msgID) {
        ClientCompatibilityItem cci = new ClientCompatibilityItem (platform, versionLo, versionHigh, msgID);
        compatibleClients.addElement (cci );
    }

    public void addInCompatibleClient (String platform, String versionLo, String versionHigh, String msgID) {
        ClientCompatibilityItem cci = new ClientCompatibilityItem (platform, versionLo, versionHigh, msgID);
        inCompatibleClients.addElement (cci);
        
    }


    /**
     * Example: a server with only a full-range iOS incompatible rule reports an Android client as
     * unknown and an iOS client of any non-null version as incompatible.
     */
    public CompatibilityResult checkCompatibility (String platform, String clientVer) {
        // Check for compatible
        for (int i = 0; i < compatibleClients.size(); i++) {
            ClientCompatibilityItem cci = (ClientCompatibilityItem)compatibleClients.elementAt(i);
            if (cci.isCompatible (platform, clientVer)) {
                return new CompatibilityResult (CompatibilityResult.VERSION_COMPATIBLE, cci.getMsgID());
            }
        }
        // Check for incompatible
        for (int i = 0; i < inCompatibleClients.size(); i++) {
            ClientCompatibilityItem cci = (ClientCompatibilityItem)inCompatibleClients.elementAt(i);
            if (cci.isCompatible (platform, clientVer)) {
                return new CompatibilityResult (CompatibilityResult.VERSION_INCOMPATIBLE, cci.getMsgID());
            }
        }

        return new CompatibilityResult (CompatibilityResult.VERSION_UNKNOWN, "");
    }
}
