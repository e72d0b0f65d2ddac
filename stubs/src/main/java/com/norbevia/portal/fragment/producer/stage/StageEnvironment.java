// Stand-in for the BI portal framework's stage environment: the gateway address and the application's resource files.
package com.norbevia.portal.fragment.producer.stage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class StageEnvironment {
    /** Resource location of the application's own files, the only location this stand-in holds. */
    public static final int APPLICATION_RESOURCES = 1;

    private final String gatewayURI;
    private final File applicationRoot;

    public StageEnvironment(String gatewayURI, File applicationRoot) {
        this.gatewayURI = gatewayURI;
        this.applicationRoot = applicationRoot;
    }

    public String getGatewayURI() {
        return gatewayURI;
    }

    /** The resource at path (e.g. "/mobileAdmin/x.htm") in the given location, null when there is none. */
    public InputStream getResourceAsStream(int location, String path) {
        if (location != APPLICATION_RESOURCES) {
            return null;
        }
        try {
            return new FileInputStream(new File(applicationRoot, path));
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
