/*
 * Adapts the mobile logger interface to a typed trace logger. Each call maps the 0–3 severity to a
 * trace level and, only when that level is enabled, sends a trace indication naming the caller's
 * class.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.indications.LogTraceIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.mobile.logging.ILGLogger;

public class SHIPFLogger implements ILGLogger {
    private LogTypedLogger traceLogger;
    private String serverPackage;

    public SHIPFLogger() {
        traceLogger = LogTypedLogger.getInstance("Trace.MOB", LogTraceIndication.class);
        serverPackage = MobileHandler.class.getPackage().getName();
    }

    public boolean wouldLog(Class clazz, int severity) {
        if (clazz == null)
            return false;
        @SuppressWarnings("unused")
        String className = clazz.getName();
        // Beyond the null check, the class plays no part; the answer depends only on the mapped
        // level.
        return traceLogger.isEnabled(getLevel(severity));
    }

    public void log(Class clazz, int severity, String message, Throwable t) {
        if (clazz == null)
            return;
        String className = clazz.getName();
        if (traceLogger.isEnabled(getLevel(severity))) {
            LogTraceIndication lti = new LogTraceIndication("MOB", 7);
            lti.setLevel(getLevel(severity));
            // The throwable's message is appended after ': ', so with no throwable the text ends
            // in ': '.
            lti.setMessage(message + ": " + (t == null ? "" : t.getMessage()));
            lti.setObject(className);
            lti.setAction((byte) 11);
            lti.setRequester("MOB");
            traceLogger.logTrace(lti, t);
        }
    }

    // maps the logger severity to a trace level
    private static int getLevel(int severity) {
        // Severity 2 maps to 30000. Any value outside 0–3, such as -1 or 5, falls to 10000, the
        // same as 0.
        switch (severity) {
        case 0:
            return 10000;
        case 1:
            return 20000;
        case 2:
            return 30000;
        case 3:
            return 40000;
        default:
            return 10000;
        }
    }

    public void dispose() {
    }

}
