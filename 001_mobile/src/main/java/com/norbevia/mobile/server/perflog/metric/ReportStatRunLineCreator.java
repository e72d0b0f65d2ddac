/*
 * Produces the same report table as ReportStatLineCreator but replaces the service, database and
 * other timing columns with four run-phase columns, keeping Total last. The superclass constructor
 * sizes the server, name, type and total columns first, then this constructor sizes its own four.
 * The two overridden hooks must list columns in the same order so that each header sits over its
 * values.
 */
package com.norbevia.mobile.server.perflog.metric;

public class ReportStatRunLineCreator extends ReportStatLineCreator {

    private static final String COL_PERFORM_REPORT_RUN = "Perform_Run";
    private static final String COL_PROCESS_REPORT_RUN = "Process_Run";
    private static final String COL_COMPILE_REPORT_OUTPUT = "Compile_Output";
    private static final String COL_STORE_EXTRA_RESOURCE_FOR_REPORT = "Store_Extra_Resource";

    private int colPerformReportRunWidth;
    private int colProcessReportRunWidth;
    private int colCompileReportOutputWidth;
    private int colStoreExtraResourceForReportWidth;

    public ReportStatRunLineCreator(final int maxServerLen, final int maxNameLen) {
        super(maxServerLen, maxNameLen);

        colPerformReportRunWidth = Math.max(COL_PERFORM_REPORT_RUN.length(), MIN_COL_WIDTH);
        colProcessReportRunWidth = Math.max(COL_PROCESS_REPORT_RUN.length(), MIN_COL_WIDTH);
        colCompileReportOutputWidth = Math.max(COL_COMPILE_REPORT_OUTPUT.length(), MIN_COL_WIDTH);
        // "Store_Extra_Resource" is 20 characters, so this column is 20 wide while the other three
        // phase columns stay at 18.
        colStoreExtraResourceForReportWidth = Math.max(COL_STORE_EXTRA_RESOURCE_FOR_REPORT.length(), MIN_COL_WIDTH);
    }

    @Override
    protected void createTimeHeaders(final StringBuffer sb) {
        appendToken(COL_PERFORM_REPORT_RUN, sb, colPerformReportRunWidth, false);
        appendToken(COL_PROCESS_REPORT_RUN, sb, colProcessReportRunWidth, false);
        appendToken(COL_COMPILE_REPORT_OUTPUT, sb, colCompileReportOutputWidth, false);
        appendToken(COL_STORE_EXTRA_RESOURCE_FOR_REPORT, sb, colStoreExtraResourceForReportWidth, false);
        appendToken(COL_TOTAL, sb, colTotalWidth, false);
    }

    @Override
    protected void createTimeValues(final ReportStat rstat, final StringBuffer sb) {
        appendToken(getTimeValue(rstat.performReportRun, rstat.total), sb, colPerformReportRunWidth, false);
        appendToken(getTimeValue(rstat.processReportRun, rstat.total), sb, colProcessReportRunWidth, false);
        appendToken(getTimeValue(rstat.compileReportOutput, rstat.total), sb, colCompileReportOutputWidth, false);
        appendToken(getTimeValue(rstat.storeExtraResourceForReport, rstat.total), sb, colStoreExtraResourceForReportWidth, false);
        appendToken(getTimeValue(rstat.total, rstat.total), sb, colTotalWidth, false);
    }
}
