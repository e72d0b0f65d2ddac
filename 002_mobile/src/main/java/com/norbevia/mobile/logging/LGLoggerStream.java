/*
 * Writes timestamped lines to a print stream for messages that pass a severity threshold and an
 * optional class-name prefix filter. It also keeps a copy of each line, cut to 150 characters, in
 * a circular in-memory log that dump() appends to a buffer. The ring is created on the first
 * logged line, sized from the current threshold. When setMinSeverity or a code-11 VMOptions event
 * moves the threshold to a value that needs a different size, the ring is dropped and rebuilt on
 * the next log call.
 */
package com.norbevia.mobile.logging;

import com.norbevia.mobile.common.CMCircularLogger;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.event.IEvent;
import com.norbevia.mobile.event.IEventListener;
import com.norbevia.mobile.event.IEventManager;
import com.norbevia.mobile.vm.VMOptions;

import java.io.PrintStream;
import java.util.Date;

public class LGLoggerStream implements ILGLogger, IEventListener {
    /**
     * Longer lines are truncated before being kept in the in-memory log.
     */
    private static int MAX_LENGTH_FOR_IN_MEMORY_LOG = 150;
    private int minSeverity;
    /**
     * Null turns class filtering off; an empty array drops every message, because no filter can
     * match.
     */
    private String[] logMatches;
    private PrintStream printStream;
    private CMCircularLogger mostRecent = null;

    public LGLoggerStream(IEventManager eventManager, PrintStream printStream,
            int minSeverity, String[] logMatches) {
        this.printStream = printStream;
        this.minSeverity = minSeverity;
        this.logMatches = logMatches;
        eventManager.addEventListener(this);
    }

    public void setMinSeverity(int minSeverity) {
        this.minSeverity = minSeverity;
        // Going from 0 to 1 changes the size from 15 to 10 and discards the stored lines, while
        // going from 2 to 3 keeps size 5 and the ring.
        if (mostRecent != null
                && getMaxForMostRecent(minSeverity) != mostRecent.getRingSize())
            mostRecent = null;
    }

    public void setMatches(String[] matches) {
        this.logMatches = matches;
    }

    public void dump(StringBuffer sb) {
        if (mostRecent != null)
            mostRecent.dump(sb);
    }

    public void onEvent(IEvent event) {
        switch (event.getCode()) {
            case 11:
                minSeverity = ((VMOptions) event.getArgument()).getMinSeverity();
                if (mostRecent != null
                        && getMaxForMostRecent(minSeverity) != mostRecent
                                .getRingSize())
                    mostRecent = null;
                break;
        }
    }

    /**
     * Ignores the class filter, so a true result does not promise that log() writes anything.
     */
    public boolean wouldLog(Class clazz, int severity) {
        return severity >= minSeverity;
    }

    public void log(Class clazz, int severity, String message, Throwable t) {
        if (severity < minSeverity)
            return;

        // Runs outside the try block, so a null class throws out of log().
        String className = clazz.getName();

        if (logMatches != null) {
            if (isClassMatched(className) == false)
                return;
        }

        className = getClassName(className);

        // Any exception raised inside this block, including from the stream, is caught and
        // ignored.
        try {
            Date d = new Date();
            String text = CMStringHelper.formatTime(d) + " [" + className
                    + "] " + message;
            // println, so each entry ends with a line separator.
            printStream.println(text);

            // The first line after creation goes straight into the new ring; each later line calls
            // next() first.
            if (mostRecent == null)
                mostRecent = new CMCircularLogger(
                        getMaxForMostRecent(minSeverity),
                        CMCircularLogger.FLAG_NEWLINES);
            else
                mostRecent.next();
            // A 200-character line is kept as its first 150 characters plus "...", 153 in all,
            // while the stream gets the full line.
            if (text.length() > MAX_LENGTH_FOR_IN_MEMORY_LOG)
                mostRecent.log(text.substring(0, MAX_LENGTH_FOR_IN_MEMORY_LOG)
                        + "...");
            else
                mostRecent.log(text);

            // The stack trace goes only to the stream, never into the in-memory log.
            if (t != null)
                t.printStackTrace(printStream);

            printStream.flush();
        } catch (Exception ex) {
        }
    }

    public void dispose() {
    }

    // Ring size of the in-memory log for the given minimum severity.
    private int getMaxForMostRecent(int minSeverity) {
        // A lower threshold gets a larger ring: 0 gives 15, 1 gives 10, and 2 or any other value
        // gives 5.
        switch (minSeverity) {
            case 0:
                return 15;
            case 1:
                return 10;
            case 2:
                return 5;
            default:
                return 5;
        }
    }

    /**
     * Checks if the specified category matches the filtered categories. If one
     * filter is matched, it returns true
     */
    private boolean isClassMatched(String category) {
        if (category == null)
            return false;

        for (int i = 0; i < logMatches.length; i++) {
            // Prefix comparison: a filter longer than the class name compares only the name's
            // length and equals only if the filter is that name. For example filter "com.norbevia"
            // matches "com.norbevia.mobile.X".
            int len = Math.min(category.length(), logMatches[i].length());
            if (category.substring(0, len).equals(logMatches[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the text after the last dot, so "com.norbevia.mobile.X" becomes "X"; a name with no
     * dot (index -1) is kept whole.
     */
    private static String getClassName(String className) {
        String name;
        int index = CMStringHelper.lastIndexOf(className, '.');
        if (index == -1)
            name = className;
        else
            name = className.substring(index + 1);
        return name;
    }
}
