/*
 * Adapts ILGLogger calls to log4j: each call looks up the log4j logger of the given class and maps
 * the integer severity to a level.
 */
package com.norbevia.mobile.log4j;

import com.norbevia.mobile.logging.ILGLogger;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Writes the server log through log4j, one log4j logger per logging class.
 */
public class L4Logger implements ILGLogger {

    private L4Logger() {
    }

    /**
     * The constructor is private, so instances come only from here.
     */
    public static ILGLogger createLogger() {
        return new L4Logger();
    }

    public void log(Class clazz, int severity, String message, Throwable t) {
        Logger.getLogger(clazz).log(getLevel(severity), message, t);
    }

    public boolean wouldLog(Class clazz, int severity) {
        return Logger.getLogger(clazz).isEnabledFor(getLevel(severity));
    }

    /**
     * Shuts down all of log4j, not only the loggers this object used.
     */
    public void dispose() {
        LogManager.shutdown();
    }

    // maps the logger severity to a log4j level
    private static Level getLevel(int severity) {
        // 0 is DEBUG, 1 INFO, 2 WARN, 3 ERROR; any other value falls back to DEBUG.
        switch (severity) {
        case 0:
            return Level.DEBUG;
        case 1:
            return Level.INFO;
        case 2:
            return Level.WARN;
        case 3:
            return Level.ERROR;
        default:
            return Level.DEBUG;
        }
    }
}
