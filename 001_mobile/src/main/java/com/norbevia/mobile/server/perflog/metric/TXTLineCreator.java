/*
 * Formats parsed log lines as tab-separated, fixed-width text rows plus a matching header, using
 * widths read from a shared ColWidth. Each createLine call writes eight columns in the header's
 * order: server, timestamp, thread, logger, class, status, time and description. The caller passes
 * a call depth, and the description is indented three spaces per level so that nested calls read
 * as a tree. The constructor is protected, so instances come from subclasses or from the same
 * package.
 */
package com.norbevia.mobile.server.perflog.metric;

import java.util.Formatter;

public class TXTLineCreator implements ILineCreator {

    protected static final String HEADER_SERVER = "Server";
    protected static final String HEADER_TIMESTAMP = "Timestamp";
    protected static final String HEADER_THREAD = "Thread";
    protected static final String HEADER_LOGGER = "Logger";
    protected static final String HEADER_TIME = "Time";
    protected static final String HEADER_CLASSNAME = "Class";
    protected static final String HEADER_STATUS = "Status";
    protected static final String HEADER_DESCRIPTION = "Description";

    protected static final String INDENT_BASE = "   ";

    /**
     * Widths are read from this object on every call and are not copied, so header and rows use
     * whatever values it holds at that moment.
     */
    protected ColWidth colWidth;

    protected TXTLineCreator(final ColWidth colWidth) {
        this.colWidth = colWidth;
    }

    @Override
    public String createHeader() {
        final StringBuffer sb = new StringBuffer();

        appendToken(HEADER_SERVER, sb, colWidth.server);
        appendToken(HEADER_TIMESTAMP, sb, colWidth.timestamp);
        appendToken(HEADER_THREAD, sb, colWidth.thread);
        appendToken(HEADER_LOGGER, sb, colWidth.logger);
        appendToken(HEADER_CLASSNAME, sb, colWidth.className);
        appendToken(HEADER_STATUS, sb, colWidth.status);
        appendToken(HEADER_TIME, sb, colWidth.time);
        appendToken(HEADER_DESCRIPTION, sb, colWidth.description);

        return sb.toString();
    }

    protected void appendToken(final String token, final StringBuffer sb, final int maxLen) {
        appendToken(token, sb, maxLen, true);
    }

    protected void appendToken(final String token, final StringBuffer sb, final int maxLen, final boolean leftJustified) {
        final Formatter fmt = new Formatter();

        if (sb.length() != 0) {
            sb.append("\t");
        }
        sb.append(fmt.format((leftJustified ? "%-" : "%") + maxLen + "s", token));
    }

    @Override
    public String createLine(final Object line, final int depth) {
        final LogLine logLine = (LogLine) line;
        final StringBuffer sb = new StringBuffer();

        appendToken(logLine.getServer(), sb, colWidth.server);
        appendToken(logLine.getTimestamp(), sb, colWidth.timestamp);
        appendToken(logLine.getThread(), sb, colWidth.thread);
        appendToken(logLine.getLogger(), sb, colWidth.logger);
        appendToken(logLine.getClassName(), sb, colWidth.className);
        appendToken(logLine.getStatus(), sb, colWidth.status);
        // Time is the only right-justified column, so numbers line up on their last digit.
        appendToken(String.valueOf(logLine.getTime()), sb, colWidth.time, false);
        // Trimming before indenting makes the indent the only leading space, e.g. depth 2 with "
        // load " gives six spaces followed by "load".
        appendToken(getIndent(depth) + logLine.getDescription().trim(), sb, colWidth.description);

        return sb.toString();
    }

    /**
     * A depth of 0 or less yields an empty string.
     */
    private String getIndent(final int depth) {
        final StringBuffer sb = new StringBuffer();

        for (int i = 0; i < depth; i++) {
            sb.append(INDENT_BASE);
        }

        return sb.toString();
    }
}
