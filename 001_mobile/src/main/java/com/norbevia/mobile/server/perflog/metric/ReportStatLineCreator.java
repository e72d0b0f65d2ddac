/*
 * Formats report timing statistics as tab-separated, fixed-width text: one header row and one row
 * per ReportStat. The constructor fixes every column width once, so header and data rows line up.
 * Server and name widths come from the caller's longest values, and the type and timing columns
 * use an 18-character floor. createHeader and createLine both write server, name and type
 * left-justified, then pass the timing columns to the overridable createTimeHeaders and
 * createTimeValues hooks, which a subclass replaces as a matched pair. Each timing cell shows the
 * raw count and its percentage of the row total.
 */
package com.norbevia.mobile.server.perflog.metric;

import java.text.NumberFormat;
import java.util.Formatter;

public class ReportStatLineCreator implements ILineCreator {

    /**
     * Floor for the type and timing column widths; each of those header names is shorter than 18,
     * so these columns are all 18 wide.
     */
    protected static final int MIN_COL_WIDTH = 18;

    private static final String COL_SERVER = "Server";
    private static final String COL_REPORT_NAME = "Report_Name";
    private static final String COL_C8_SERVICE = "C8_Service";
    private static final String COL_MOB_DATABASE = "MOB_Database";
    private static final String COL_OTHER = "Other";
    protected static final String COL_TOTAL = "Total";
    private static final String COL_REPORT_TYPE = "Report_Type";

    protected int colServerWidth;
    protected int colNameWidth;
    private int colTypeWidth;
    private int colServiceWidth;
    private int colDatabaseWidth;
    private int colOtherWidth;
    protected int colTotalWidth;

    /**
     * Server and name widths grow with the data but never drop below their header text, e.g.
     * maxServerLen 3 still gives a width of 6 for "Server".
     */
    public ReportStatLineCreator(final int maxServerLen, final int maxNameLen) {
        colServerWidth = Math.max(COL_SERVER.length(), maxServerLen);
        colNameWidth = Math.max(COL_REPORT_NAME.length(), maxNameLen);

        colTypeWidth = Math.max(COL_REPORT_TYPE.length(), MIN_COL_WIDTH);
        colServiceWidth = Math.max(COL_C8_SERVICE.length(), MIN_COL_WIDTH);
        colDatabaseWidth = Math.max(COL_MOB_DATABASE.length(), MIN_COL_WIDTH);
        colOtherWidth = Math.max(COL_OTHER.length(), MIN_COL_WIDTH);
        colTotalWidth = Math.max(COL_TOTAL.length(), MIN_COL_WIDTH);
    }

    @Override
    public String createHeader() {
        final StringBuffer sb = new StringBuffer();

        appendToken(COL_SERVER, sb, colServerWidth);
        appendToken(COL_REPORT_NAME, sb, colNameWidth);

        appendToken(COL_REPORT_TYPE, sb, colTypeWidth);

        createTimeHeaders(sb);

        return sb.toString();
    }

    protected void createTimeHeaders(final StringBuffer sb) {
        appendToken(COL_C8_SERVICE, sb, colServiceWidth, false);
        appendToken(COL_MOB_DATABASE, sb, colDatabaseWidth, false);
        appendToken(COL_OTHER, sb, colOtherWidth, false);
        appendToken(COL_TOTAL, sb, colTotalWidth, false);
    }

    protected void appendToken(final String token, final StringBuffer sb, final int maxLen) {
        appendToken(token, sb, maxLen, true);
    }

    /**
     * Builds a format such as "%-12s" or "%18s" on each call and pads to maxLen without
     * truncating, so a longer token widens its cell and shifts later columns. The tab goes only
     * between tokens, never before the first.
     */
    protected void appendToken(final String token, final StringBuffer sb, final int maxLen, final boolean leftJustified) {
        final Formatter fmt = new Formatter();

        if (sb.length() != 0) {
            sb.append("\t");
        }
        sb.append(fmt.format((leftJustified ? "%-" : "%") + maxLen + "s", token));
    }

    @Override
    public String createLine(final Object line, final int depth) {
        // Any object other than a ReportStat fails this cast with a ClassCastException.
        final ReportStat rstat = (ReportStat) line;
        final StringBuffer sb = new StringBuffer();

        appendToken(rstat.server, sb, colServerWidth);
        appendToken(rstat.name, sb, colNameWidth);

        appendToken(rstat.type, sb, colTypeWidth);

        createTimeValues(rstat, sb);

        return sb.toString();
    }

    protected void createTimeValues(final ReportStat rstat, final StringBuffer sb) {
        appendToken(getTimeValue(rstat.c8Service, rstat.total), sb, colServiceWidth, false);
        appendToken(getTimeValue(rstat.mobDB, rstat.total), sb, colDatabaseWidth, false);
        appendToken(getTimeValue(rstat.other, rstat.total), sb, colOtherWidth, false);
        appendToken(getTimeValue(rstat.total, rstat.total), sb, colTotalWidth, false);
    }

    /**
     * A zero value shows "N/A" rather than "0 (0.00%)". Otherwise the percentage uses the default
     * locale with exactly two decimals, e.g. value 250 and total 1000 give "250 (25.00%)" in an
     * English locale, and a non-zero total column shows 100.00%.
     */
    protected String getTimeValue(final int value, final int total) {
        String result = "N/A";

        if (value != 0) {
            final NumberFormat nf = NumberFormat.getPercentInstance();
            nf.setMinimumFractionDigits(2);
            nf.setMaximumFractionDigits(2);
            result = String.valueOf(value) + " (" + nf.format(value * 1.0D / total) + ")";
        }

        return result;
    }
}
