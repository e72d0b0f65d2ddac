// Stand-in for the BI portal framework's service logger: error lines of a portal service, written to standard error.
package com.norbevia.portal.common.logging;

public class ServiceLogger {
    private final String serviceName;

    public ServiceLogger(String serviceName) {
        this.serviceName = serviceName;
    }

    public void error(String message, Throwable cause) {
        System.err.println(serviceName + " ERROR " + message);
        if (cause != null) {
            cause.printStackTrace();
        }
    }
}
