package com.norbevia.mobile.logging;

import com.norbevia.mobile.vm.VM;

/**
 * The status logger handed to the handler scripts: plain text messages at the four severities,
 * written through VM.log like the rest of the server.
 */
public class SimpleLogger implements ILGLogger {
    private static final Class CLASS = SimpleLogger.class;

    public SimpleLogger() {
    }

    /**
     * The four one-argument methods log under the SimpleLogger class, not under the caller's
     * class.
     */
    public void debug(String message) {
        VM.log(CLASS, VM.SEVERITY_DEBUG, message);
    }

    public void info(String message) {
        VM.log(CLASS, VM.SEVERITY_INFORMATION, message);
    }

    public void warn(String message) {
        VM.log(CLASS, VM.SEVERITY_WARNING, message);
    }

    public void error(String message) {
        VM.log(CLASS, VM.SEVERITY_ERROR, message);
    }

    /**
     * Logs at information severity.
     */
    public void log(String message) {
        // Same as info.
        info(message);
    }

    public void log(Class clazz, int severity, String message, Throwable t) {
        // Unlike the one-argument methods, this passes the caller's class and severity straight to
        // VM.
        VM.log(clazz, severity, message, t);
    }

    public boolean wouldLog(Class clazz, int severity) {
        return VM.wouldLog(clazz, severity);
    }

    /**
     * No-Op: the loggers behind VM.log are disposed by VM.dispose.
     */
    public void dispose() {
    }
}
