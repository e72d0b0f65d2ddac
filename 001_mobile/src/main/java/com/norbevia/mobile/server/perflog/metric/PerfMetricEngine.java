package com.norbevia.mobile.server.perflog.metric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Parses a tab-separated performance log into LogLine records, then serves several output formats
 * from that one sorted list. The constructor's steps must stay in order: load, sort by server,
 * thread and timestamp, then measure column widths, because text output relies on both the sort
 * and the widths. TXT and CSV share generateFile, which derives each line's nesting depth from
 * START and FINISH status. STAT builds per-report timing breakdowns once and caches them in stats,
 * while XML and HTML are handed the same sorted list.
 */
public class PerfMetricEngine implements IPerfMetricEngine, IPerfMetricConstants
{
    /**
     * Zero-based positions of the used columns within a tab-split line; a usable line has exactly
     * NUM_LINE_TOKENS columns.
     */
    private static final int SERVER_INDEX = 0;

    private static final int TIMESTAMP_INDEX = 2;

    private static final int THREAD_INDEX = 8;

    private static final int LOGGER_INDEX = 12;

    private static final int TIME_INDEX = 20;

    private static final int CLASS_INDEX = 21;

    private static final int STATUS_INDEX = 25;

    private static final int DESCRIPTION_INDEX = 26;

    private static final int NUM_LINE_TOKENS = 27;

    /**
     * Mark the start and end of a report run in getStats: the logger and the class must each match
     * one of these, and the method must be runReport.
     */
    private static final String METHOD_RUNREPORT = "runReport";

    private static final String LOGGER_RUN_REGULAR = "Perf.MOB.run.regular";

    private static final String LOGGER_RUN_ACTIVE = "Perf.MOB.run.active";

    private static final String REGULAR_REPORT_RUNNER = "com.norbevia.mobile.server.runner.RegularReportRunner";

    private static final String ACTIVE_REPORT_RUNNER = "com.norbevia.mobile.server.runner.ActiveReportRunner";

    /**
     * Methods whose FINISH times are summed into their own fields of the current report.
     */
    private static final String METHOD_PERFORM_REPORT_RUN = "performReportRun";

    private static final String METHOD_PROCESS_REPORT_RUN = "processReportRun";

    private static final String METHOD_COMPILE_REPORT_OUTPUT = "compileReportOutput";

    private static final String METHOD_STORE_EXTRA_RESOURCE_FOR_REPORT = "storeExtraResourceForReport";

    private File logFile;

    private List<LogLine> logLines;

    private ColWidth colWidth;

    /**
     * Nesting level shared by the loop in generateFile and reset to zero at the start of each
     * file.
     */
    private int depth;

    /**
     * Built by the first generateSTAT call and reused by later ones.
     */
    private Stats stats;

    public PerfMetricEngine(File logFile) throws IOException
    {
        this.logFile = logFile;
        this.logLines = loadPerfLog();
        sortLines(logLines);
        this.colWidth = getColWidth();
    }

    /**
     * Reads the file again on every call and returns a new list without updating logLines. A
     * missing file gives an empty list and rejected lines are dropped. A non-numeric time column
     * throws NumberFormatException out of this method.
     */
    public List<LogLine> loadPerfLog() throws IOException
    {
        List<LogLine> lines = new ArrayList<LogLine>();
        if (logFile.exists())
        {
            BufferedReader br = null;

            try
            {
                br = new BufferedReader(new FileReader(logFile));
                String line;
                LogLine logLine;
                while ((line = br.readLine()) != null)
                {
                    logLine = processLine(line);
                    if (logLine != null)
                    {
                        lines.add(logLine);
                    }
                }
            }
            finally
            {
                if (br != null)
                {
                    br.close();
                }
            }
        }

        return lines;
    }

    public void generateTXT(File outputFile) throws IOException
    {
        generateFile(outputFile, new TXTLineCreator(colWidth));
    }

    public void generateCSV(File outputFile) throws IOException
    {
        generateFile(outputFile, new CSVLineCreator(colWidth));
    }

    public void generateSTAT(File outputFile) throws IOException
    {
        if (stats == null)
        {
            stats = getStats();
        }

        PrintStream ps = null;
        try
        {
            ps = new PrintStream(new FileOutputStream(outputFile));
            createReportStat(ps);
        }
        finally
        {
            if (ps != null)
            {
                ps.close();
            }
        }
    }

    public void generateXML(File xmlFile) throws IOException
    {
        PerfMetricXMLCreator creator = new PerfMetricXMLCreator(xmlFile, logLines);
        creator.createDocument();
    }
    
    public void generateHTML(File htmlFile) throws IOException
    {
        PerfMetricHTMLCreator creator = new PerfMetricHTMLCreator(htmlFile, logLines);
        creator.createDocument();
    }
    
    public void generateSimpleHTML(File htmlFile) throws IOException
    {
        PerfMetricHTMLCreator creator = new PerfMetricSimpleHTMLCreator(htmlFile, logLines);
        creator.createDocument();
    }

    /**
     * Walks the sorted lines as a small state machine. A runReport START opens a new ReportStat
     * and starts recording, and FINISH lines seen while recording add their time to one bucket.
     * The runReport FINISH then fills in name, type and total and stops recording. E.g. service
     * 120 and DB 30 under a total of 200 give other = 50.
     */
    private Stats getStats()
    {
        Stats stats = new Stats();
        ReportStat stat = null;
        boolean recording = false;
        String logger;
        String className;
        String status;
        String description;
        String method;
        for (LogLine logLine : logLines)
        {
            logger = logLine.getLogger();
            className = logLine.getClassName();
            status = logLine.getStatus();
            description = logLine.getDescription();
            method = logLine.getMethod();

            if (isLoggerRun(logger) && isClassRunner(className) && method.equals(METHOD_RUNREPORT))
            {
                if (status.equals(STATUS_START))
                {
                    stat = new ReportStat();
                    stats.reportStats.add(stat);
                    recording = true;
                }
                else if (status.equals(STATUS_FINISH))
                {
                    stat.server = logLine.getServer();
                    // the report name follows "run <type> report:" in the description
                    stat.name = description.split("run \\D* report\\s*:\\s*")[1].trim();
                    // The type comes from the logger name, compared case-insensitively, checking
                    // regular first, then active, then astro.
                    stat.type = logger.toLowerCase().contains("regular") ? "Regular" : logger.toLowerCase()
                            .contains("active") ? "Active" : logger.toLowerCase().contains("astro") ? "Astro"
                            : "Unknown";
                    stat.total = logLine.getTime();
                    // Other is the part of the total not spent in the report service or the
                    // database.
                    stat.other = stat.total - stat.c8Service - stat.mobDB;

                    // The widest name and server seen, used to size the columns of both stat
                    // tables.
                    stats.reportMaxNameLen = Math.max(stat.name.length(), stats.reportMaxNameLen);
                    stats.reportMaxServerLen = Math.max(stat.server.length(), stats.reportMaxServerLen);

                    recording = false;
                }
            }
            else if (recording && status.equals(STATUS_FINISH))
            {
                if (logger.equals("Perf.MOB.C8ReportRunnerService"))
                {
                    stat.c8Service += logLine.getTime();
                }
                else if (logger.equals("Perf.MOB.DB"))
                {
                    stat.mobDB += logLine.getTime();
                }
                else if (method.equals(METHOD_PERFORM_REPORT_RUN))
                {
                    stat.performReportRun += logLine.getTime();
                }
                else if (method.equals(METHOD_PROCESS_REPORT_RUN))
                {
                    stat.processReportRun += logLine.getTime();
                }
                else if (method.equals(METHOD_COMPILE_REPORT_OUTPUT))
                {
                    stat.compileReportOutput += logLine.getTime();
                }
                else if (method.equals(METHOD_STORE_EXTRA_RESOURCE_FOR_REPORT))
                {
                    stat.storeExtraResourceForReport += logLine.getTime();
                }
            }
        }

        return stats;
    }

    private boolean isClassRunner(String className)
    {
        return className.equals(REGULAR_REPORT_RUNNER) || className.equals(ACTIVE_REPORT_RUNNER);
    }

    private boolean isLoggerRun(String logger)
    {
        return logger.equals(LOGGER_RUN_REGULAR) || logger.equals(LOGGER_RUN_ACTIVE);
    }

    /**
     * Prints a title and then two tables over the same report list, each with its own header,
     * sized by the widths collected in getStats.
     */
    private void createReportStat(PrintStream ps)
    {
        List<ReportStat> reportStats = stats.reportStats;
        int maxServerLen = stats.reportMaxServerLen;
        int maxNameLen = stats.reportMaxNameLen;
        ILineCreator lineCreator;
        ps.println();
        printLine(ps, "Running Report Stats");
        printLine(ps, "====================");
        lineCreator = new ReportStatLineCreator(maxServerLen, maxNameLen);
        printLine(ps, lineCreator.createHeader());
        for (ReportStat rStat : reportStats)
        {
            printLine(ps, lineCreator.createLine(rStat, 0));
        }

        ps.println();

        lineCreator = new ReportStatRunLineCreator(maxServerLen, maxNameLen);
        printLine(ps, lineCreator.createHeader());
        for (ReportStat rStat : reportStats)
        {
            printLine(ps, lineCreator.createLine(rStat, 0));
        }
    }

    /**
     * Trim also removes leading and trailing tabs, and split drops trailing empty strings, so a
     * line whose first or last columns are empty ends up with fewer tokens and is rejected.
     */
    private LogLine processLine(String line)
    {
        LogLine logLine = null;
        String[] tokens = line.trim().split("\t");
        if (isLineValid(tokens))
        {
            String server = tokens[SERVER_INDEX];
            String timestamp = tokens[TIMESTAMP_INDEX];
            String thread = tokens[THREAD_INDEX];
            String logger = tokens[LOGGER_INDEX];
            int time = Integer.parseInt(tokens[TIME_INDEX]);
            String className = tokens[CLASS_INDEX];
            String status = tokens[STATUS_INDEX];
            String description = tokens[DESCRIPTION_INDEX];

            logLine = new LogLine(server, thread, timestamp, logger, className, status, time, description);
        }

        return logLine;
    }

    /**
     * Keeps only lines with exactly 27 columns, a logger starting with Perf.MOB and a START or
     * FINISH status; every other line is skipped without error.
     */
    private boolean isLineValid(String[] tokens)
    {
        return tokens.length == NUM_LINE_TOKENS && tokens[LOGGER_INDEX].startsWith("Perf.MOB")
                && (tokens[STATUS_INDEX].equals(STATUS_START) || tokens[STATUS_INDEX].equals(STATUS_FINISH));
    }

    /**
     * Orders by server, then thread, then timestamp, all as plain string comparisons, so
     * timestamps sort by time only when they share a fixed-width format. The sort is stable, so
     * lines with equal keys keep their file order.
     */
    private void sortLines(List<LogLine> lines)
    {
        Collections.sort(lines, new Comparator<LogLine>()
        {
            public int compare(LogLine o1, LogLine o2)
            {
                int result = o1.getServer().compareTo(o2.getServer());
                if (result == 0)
                {
                    result = o1.getThread().compareTo(o2.getThread());
                    if (result == 0)
                    {
                        result = o1.getTimestamp().compareTo(o2.getTimestamp());
                    }
                }
                return result;
            }
        });
    }

    /**
     * Takes the longest value per column over all lines; the time width counts digits, e.g. 1234
     * gives 4. With no lines every width stays zero.
     */
    private ColWidth getColWidth()
    {
        ColWidth colWidth = new ColWidth();
        for (LogLine line : logLines)
        {
            int tempLen;
            colWidth.server = Math.max(line.getServer().length(), colWidth.server);
            colWidth.timestamp = Math.max(line.getTimestamp().length(), colWidth.timestamp);
            colWidth.thread = Math.max(line.getThread().length(), colWidth.thread);
            colWidth.logger = Math.max(line.getLogger().length(), colWidth.logger);

            tempLen = String.valueOf(line.getTime()).length();
            colWidth.time = Math.max(tempLen, colWidth.time);

            colWidth.className = Math.max(line.getClassName().length(), colWidth.className);
            colWidth.status = Math.max(line.getStatus().length(), colWidth.status);
            colWidth.description = Math.max(line.getDescription().length(), colWidth.description);
        }

        return colWidth;
    }

    /**
     * Writes the header, then each line at its nesting depth within its server and thread.
     */
    private void generateFile(File outputFile, ILineCreator lineCreator) throws IOException
    {
        PrintStream ps = null;
        try
        {
            ps = new PrintStream(new FileOutputStream(outputFile));
            printLine(ps, lineCreator.createHeader());
            depth = 0;
            LogLine previous = null;
            for (LogLine logLine : logLines)
            {
                // depth restarts for each file and each server/thread group, so an unmatched
                // START or FINISH does not carry over.
                if (previous != null
                        && (!previous.getServer().equals(logLine.getServer()) || !previous.getThread().equals(
                                logLine.getThread())))
                {
                    depth = 0;
                }
                previous = logLine;

                // A FINISH steps out before printing and a START steps in after printing, so both
                // ends of a call share a depth: START A 0, START B 1, FINISH B 1, FINISH A 0. The
                // depth > 0 guard keeps an unmatched FINISH at zero.
                if (logLine.getStatus().equals(STATUS_FINISH) && depth > 0)
                {
                    depth--;
                }

                printLine(ps, lineCreator.createLine(logLine, depth));

                if (logLine.getStatus().equals(STATUS_START))
                {
                    depth++;
                }
            }
        }
        finally
        {
            if (ps != null)
            {
                ps.close();
            }
        }
    }

    /**
     * Null or empty lines are skipped, so a line creator can suppress a row by returning either.
     */
    private void printLine(PrintStream ps, String line)
    {
        if (line != null && line.length() > 0)
        {
            ps.println(line);
        }
    }
}
