/*
 * Wraps ActiveReportRunner so that a report run, each page run and each report fetch are timed
 * when the matching perf logging level is enabled; otherwise each call goes straight to the
 * superclass. The outer runReport times at fatal with no indent, runReportPage at error with two
 * spaces and performReportRun at warn with four, so the indent in the log follows call depth. Each
 * timer is stopped in a finally block, so failed calls are still logged. The scheduled flag only
 * changes the logged description.
 */
package com.norbevia.mobile.server.perflog;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.perflog.PerfLoggerFactory;
import com.norbevia.mobile.c8.perflog.PerfLoggerUtil;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.runner.ActiveReportRunner;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;

import java.util.Hashtable;

public class TimedActiveReportRunner extends ActiveReportRunner implements ITimedReportRunner {
	public static final String loggerName = "Perf.MOB.run.active";

	/**
	 * The level flags are read once when the class loads, so later changes to the logger
	 * configuration do not change which calls are timed.
	 */
	static boolean fatalEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(
			fatal, loggerName);
	static boolean errorEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(
			error, loggerName);
	static boolean warnEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(
			warn, loggerName);
	static boolean infoEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(
			info, loggerName);
	static boolean debugEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(
			debug, loggerName);
	
	/**
	 * Set through setRunScheduledReport and false by default, which logs the run as a plain active
	 * report.
	 */
	boolean runScheduledReport;
	PerfLogger perfLogger;

	/**
	 * Returns only the fatal flag, which is the level used for the outermost timed call.
	 */
	public static boolean isLoggerEnabled() {
	    return fatalEnabled;
	}
	
	public TimedActiveReportRunner(ISCRequest request, IRenderRow rendRow,
			C8.PortalItem portalItem, SCUserSession session,
			C8Connection c8Connection, String passport,
			IInputStreamFactory inFact, IMobileDatabase database,
			IDrillthroughContext context, IC8Configuration c8Configuration,
			IPersistenceStore tmpStore, IConfiguration configuration,
			Hashtable cookies, SCReportManager reportManager, String prompts,
			RenderWatcher renderWatcher) throws CMException {
		super(request, rendRow, portalItem, session, c8Connection, passport, inFact,
				database, context, c8Configuration, tmpStore, configuration, cookies,
				reportManager, prompts, renderWatcher);
		// Assigned after the superclass constructor returns, through an overridable factory
		// method.
		perfLogger = getPerfLogger();
	}
	
	protected PerfLogger getPerfLogger() {
        // The logger is keyed to ActiveReportRunner rather than to this subclass.
        return PerfLoggerFactory.getInstance().makeLogger(loggerName, ActiveReportRunner.class);
    }
	
	public void runReport(C8Connection c8Connection, int[] targetUserIDs, String rootFile) throws CMException {
		if (fatalEnabled) {
			// For example, a scheduled run of path /a/b logs "run scheduled active report: /a/b".
			String descrip = "run " + ((runScheduledReport)? "scheduled " : "") + "active report: " + getPortalItem().sourcePath; 
			PerfTimer timer = startTimer(fatal,  "", "runReport", descrip);
            try {
            	super.runReport(c8Connection, targetUserIDs, rootFile);
            } finally {
                perfLogger.stopTimer(timer);
            }
		} else {
			super.runReport(c8Connection, targetUserIDs, rootFile);
		}
	}
	
    protected PerfTimer startTimer(PerfLogger.Level level, String indent, String method, String descrip) {
        return PerfLoggerUtil.startTimer(perfLogger, level, indent, method, descrip);
    }

	public IRunResponse runReportPage(int pageIndex, C8Connection c8Connection,
			int[] targetUserIDs, String prompts, String outputFormat,
			String buxRootTempFilename, boolean runBUX) throws CMException {
		if (errorEnabled) {
			// Page indexes count from zero, so a pageIndex of 0 logs "page 1", and a negative
			// index logs an empty description.
			String descrip = (pageIndex<0)? "" : "page " + (pageIndex+1);
			PerfTimer timer = startTimer(error, "  ", "runReportPage", descrip);
            try {
            	return super.runReportPage(pageIndex,
						c8Connection, targetUserIDs, prompts, outputFormat,
						buxRootTempFilename, runBUX);
            } finally {
                perfLogger.stopTimer(timer);
            }
		} else {
			return super.runReportPage(pageIndex,
					c8Connection, targetUserIDs, prompts, outputFormat,
					buxRootTempFilename, runBUX);
		}
	}
	
	protected IRunResponse performReportRun(int pageIndex, String prompts,
			String buxRootTempFilename, String outputFormat) throws CMException {
		if (warnEnabled) {
			// Times only the fetch of the report output, nested under the page timer.
			PerfTimer timer = startTimer(warn, "    ", "performReportRun", "getting report");
            try {
            	return super.performReportRun(pageIndex, prompts,
						buxRootTempFilename, outputFormat);
            } finally {
                perfLogger.stopTimer(timer);
            }
		} else {
			return super.performReportRun(pageIndex, prompts,
					buxRootTempFilename, outputFormat);
		}
	}

	/**
	 * Must be called before runReport for the logged description to include "scheduled ".
	 */
	public void setRunScheduledReport(boolean runScheduledReport) {
		this.runScheduledReport = runScheduledReport;
	}

}
