// Stand-in for the BI server's report-data client library (CCS) configuration manager: the server settings the library uses.
package com.norbevia.ccs.service;

import com.norbevia.cclcfgapi.ICCLConfiguration;

import java.io.File;

public class ConfigMgr {
    /** System property with the dispatcher URL; it wins over the startup configuration. */
    public static final String DISPATCHER_URL_PROPERTY = "mobile.dispatcher.url";
    public static final String DEFAULT_DISPATCHER_URL = "http://localhost:9300/p2pd/servlet/dispatch";

    private static final ConfigMgr INSTANCE = new ConfigMgr();

    private ICCLConfiguration configuration;

    public static ConfigMgr getInstance() {
        return INSTANCE;
    }

    /** Keeps the server's startup configuration for the library's later requests. */
    public synchronized void populateConfig(ICCLConfiguration configuration) {
        this.configuration = configuration;
    }

    /** The mobile.dispatcher.url property, else the configured internalDispatcher, else the local default. */
    synchronized String getDispatcherURL() {
        String url = System.getProperty(DISPATCHER_URL_PROPERTY);
        if ((url == null || url.length() == 0) && configuration != null) {
            url = configuration.getValue("internalDispatcher", true);
        }
        return (url == null || url.length() == 0) ? DEFAULT_DISPATCHER_URL : url;
    }

    /** The configured temp folder, else the server's temp folder, else the JVM's. */
    synchronized File getTempDirectory() {
        if (configuration != null) {
            String temp = configuration.getValue("temp", true);
            if (temp == null || temp.length() == 0) {
                temp = configuration.resolveEffectivePath("../temp");
            }
            File folder = new File(temp);
            if (folder.isDirectory()) {
                return folder;
            }
        }
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
