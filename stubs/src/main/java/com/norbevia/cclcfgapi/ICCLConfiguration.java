// Stand-in for the BI server's startup-configuration interface (cclcfgapi): named values of the server's startup configuration.
package com.norbevia.cclcfgapi;

import org.dom4j.Element;

public interface ICCLConfiguration {

    /** Trimmed text of the named startup value, null when there is none; decrypt asks for a protected value in clear. */
    String getValue(String name, boolean decrypt);

    /** The named startup element (a detached copy), null when there is none. */
    Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException;

    /** Canonical path of a path given relative to the server's bin folder. */
    String resolveEffectivePath(String relativePath);

    /** Version of the named installed component, null when it is not listed. */
    String getComponentVersion(String componentName);
}
