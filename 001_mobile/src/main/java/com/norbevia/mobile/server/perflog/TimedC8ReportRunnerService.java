/*
 * Decorates another IC8ReportRunnerService, forwarding every call to it and, when the info level
 * of its perf logger is enabled, timing most of them with a description built from the call's
 * arguments. setRunnerHost and pageCleanup are forwarded without timing. All timers use a
 * six-space indent and are stopped in a finally block, so a call that throws is still recorded.
 * The wrapped service is fixed at construction, and its class also names the logger.
 */
package com.norbevia.mobile.server.perflog;

import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.perflog.PerfLoggerConstants;
import com.norbevia.mobile.c8.perflog.PerfLoggerFactory;
import com.norbevia.mobile.c8.perflog.PerfLoggerUtil;
import com.norbevia.mobile.common.CMException;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;

import java.util.Map;

public class TimedC8ReportRunnerService implements IC8ReportRunnerService, PerfLoggerConstants {
    private static final String loggerName = "Perf.MOB.C8ReportRunnerService";
    /**
     * Read once at class load; the fatal flag only feeds isLoggerEnabled, while the methods here
     * check the info flag.
     */
    static boolean fatalEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(fatal,
            loggerName);
    static boolean infoEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(info,
            loggerName);
    
    IC8ReportRunnerService service;
    PerfLogger perfLogger;
    
    /**
     * Returns the fatal flag, even though every timed method in this class is gated on info.
     */
    public static boolean isLoggerEnabled() {
        return fatalEnabled;
    }
    
    /**
     * service must be assigned first because getPerfLogger calls service.getClass(); a null impl
     * makes that call throw a NullPointerException.
     */
    public TimedC8ReportRunnerService  (IC8ReportRunnerService impl) {
        service = impl;
        perfLogger = getPerfLogger();
    }

    protected PerfLogger getPerfLogger() {
        return PerfLoggerFactory.getInstance().makeLogger(loggerName, service.getClass());
    }
    
    private PerfTimer startTimer(PerfLogger.Level level, String indent, String method, String descrip) {
        return PerfLoggerUtil.startTimer(perfLogger, level, indent, method, descrip);
    }

    public void setActiveReportTag(boolean activeReport) {
        if (infoEnabled) {
            // The flag argument is not logged; only the call's duration is recorded.
            PerfTimer timer = startTimer(info, "      ", "setActiveReportTag", null);
            try {
                service.setActiveReportTag(activeReport);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            service.setActiveReportTag(activeReport);
        }
    }
    
    public void setRunnerHost(IC8ReportRunner c8ReportRuner) {
        service.setRunnerHost(c8ReportRuner);
    }

    public IRunResponse runReport(Map<String, String> reportMeta, String prompts, int rowLimit,
            boolean runPrompt) throws CMException {
        if (infoEnabled) {
            // Each metadata lookup is guarded, so a null map logs "null" for both fields instead
            // of throwing. For example, a map with CMPath "/p" and no StoreID, prompts "x" and
            // rowLimit 10 gives "cmPath: /p, storeID: null, prompts: x, rowLimit: 10". runPrompt
            // is not included.
            String descrip = "cmPath: " + ((reportMeta != null)? reportMeta.get("CMPath") : "null")
                    + ", storeID: " + ((reportMeta != null)? reportMeta.get("StoreID") : "null")
                    + ", prompts: " + prompts
                    + ", rowLimit: " + rowLimit;
            PerfTimer timer = startTimer(info, "      ", "runReport", descrip);
            try {
                return service.runReport(reportMeta, prompts, rowLimit, runPrompt);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.runReport(reportMeta, prompts, rowLimit, runPrompt);
        }
    }

    public IRunResponse runReport(String uri, String prompts) throws CMException {
        if (infoEnabled) {
            // The prompts string is concatenated as it is, so a null prompts value appears as
            // "null".
            String descrip = "uri: " + uri
                    + ", prompts: " + prompts;
            PerfTimer timer = startTimer(info, "      ", "runReport", descrip);
            try {
                return service.runReport(uri, prompts);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.runReport(uri, prompts);
        }
    }

    public IRunResponse nextPage(Map<String, String> reportMeta, int page,
            String forwardReportURI, int maxPages) throws CMException {
        if (infoEnabled) {
            // Only the page number goes into the description; the metadata, forward URI and page
            // limit are passed through without being logged.
            String descrip = "pageIndex: " + page;
            PerfTimer timer = startTimer(info, "      ", "nextPage", descrip);
            try {
                return service.nextPage(reportMeta, page, forwardReportURI, maxPages);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.nextPage(reportMeta, page, forwardReportURI, maxPages);
        }
    }

    public IRunResponse nextPage(String stateData) throws CMException {
        if (infoEnabled) {
            // The full state data string is written into the description, so the log line grows
            // with its size.
            String descrip = "stateData: " + stateData;
            PerfTimer timer = startTimer(info, "      ", "nextPage", descrip);
            try {
                return service.nextPage(stateData);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.nextPage(stateData);
        }
    }

    public void releaseReport(String uri) throws CMException {
        if (infoEnabled) {
            // The argument is labelled as the dispatcher URI in the log and passed through
            // unchanged.
            String descrip = "dispatcherUri: " + uri;
            PerfTimer timer = startTimer(info, "      ", "releaseReport", descrip);
            try {
                service.releaseReport(uri);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            service.releaseReport(uri);
        }
    }

    /**
     * This getter and the ones below are timed with no description because they take no arguments;
     * their return values are not logged.
     */
    public IMultiPartStreamProvider getMultiPartInputStream() {
        if (infoEnabled) {
            PerfTimer timer = startTimer(info, "      ", "getMultiPartInputStream", null);
            try {
                return service.getMultiPartInputStream();
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.getMultiPartInputStream();
        }
    }

    public String getSavedStateData() {
        if (infoEnabled) {
            PerfTimer timer = startTimer(info, "      ", "getSavedStateData", null);
            try {
                return service.getSavedStateData();
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.getSavedStateData();
        }
    }

    public String getRedirectURI() {
        if (infoEnabled) {
            PerfTimer timer = startTimer(info, "      ", "getRedirectURI", null);
            try {
                return service.getRedirectURI();
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.getRedirectURI();
        }
    }

    public int getHasNextPage() {
        if (infoEnabled) {
            PerfTimer timer = startTimer(info, "      ", "getHasNextPage", null);
            try {
                return service.getHasNextPage();
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            return service.getHasNextPage();
        }
    }

    /**
     * Passed straight through, so cleanup time never appears in this logger's output.
     */
    public void pageCleanup() {
        service.pageCleanup();
    }
}
