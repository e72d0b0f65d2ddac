// Stand-in for the BI server's message bridge handler: the bridge message versions the platform accepts.
package com.ibm.cognos.internal.ombridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BridgeHandler {
    /** Message versions of the stand-in platform, latest first; it speaks version 1 of the mobile service. */
    private static final List<String> SUPPORTED_VERSIONS = Collections.unmodifiableList(new ArrayList<String>(Collections.singletonList("1")));

    public static List<String> getSupportedVersions() {
        return SUPPORTED_VERSIONS;
    }
}
