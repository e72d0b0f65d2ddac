// Stand-in for the BI server's startup-configuration utilities (cclcfgapi): paths relative to the server's bin folder.
package com.norbevia.cclcfgapi;

import java.io.File;
import java.io.IOException;

public class CCLConfigurationUtils {
    /** System property holding the server's home folder (the parent of bin, configuration, logs...). */
    public static final String HOME_PROPERTY = "mobile.home";

    /** The home folder: the mobile.home property, else the parent of the working directory (which is home/bin). */
    static File getHome() {
        String home = System.getProperty(HOME_PROPERTY);
        if (home != null && home.length() > 0) {
            return new File(home);
        }
        return new File(System.getProperty("user.dir")).getAbsoluteFile().getParentFile();
    }

    /** Canonical path of home/bin/relativePath. */
    public static String resolveEffectivePath(String relativePath) {
        File file = new File(new File(getHome(), "bin"), relativePath);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
