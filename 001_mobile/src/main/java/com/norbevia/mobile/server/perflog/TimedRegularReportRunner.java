/*
 * Extends RegularReportRunner so that a regular report run is timed at three depths through the
 * Perf.MOB.run.regular logger. The whole runReport is timed at fatal level, each runReportPage at
 * error level and each performReportRun at warn level. Each constructor passes its arguments
 * unchanged to the matching superclass constructor and then calls init to create the logger. The
 * level flags are static and read once at class initialization. Each timed method wraps the
 * superclass call in try/finally, so the timer stops whether or not the call throws.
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
import com.norbevia.mobile.drill.IDrillUpDownParam;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.runner.RegularReportRunner;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;

import java.util.Hashtable;

public class TimedRegularReportRunner extends RegularReportRunner implements ITimedReportRunner {
    
    private static final String loggerName = "Perf.MOB.run.regular";
    /**
     * Computed once when the class is initialized and shared by every runner. The fatal, error and
     * warn flags gate runReport, runReportPage and performReportRun respectively.
     */
    static boolean fatalEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(fatal, loggerName);
    static boolean errorEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(error, loggerName);
    static boolean warnEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(warn, loggerName);
    static boolean infoEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(info, loggerName);
    static boolean debugEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(debug, loggerName);
	
	/**
	 * Returns only the fatal flag, the same one that gates timing of runReport.
	 */
	public static boolean isLoggerEnabled() {
		return fatalEnabled;
	}

    /**
     * Defaults to false, so a runner whose setter is never called describes its run as a plain
     * regular report.
     */
    boolean runScheduledReport;
    /**
     * Assigned by init after the superclass constructor returns; the timed methods stop their
     * timers on it.
     */
    PerfLogger perfLogger;

    public TimedRegularReportRunner(Class reportType, ISCRequest scRequest, IRenderRow renderRow, C8.PortalItem portalItem, 
            SCUserSession scUserSession, C8Connection c8Connection, String uniqueKey, 
            IInputStreamFactory inFactory, IMobileDatabase mobileDb,
            IC8Configuration c8Config, IPersistenceStore persistenceStore, IConfiguration config,
            Hashtable tcLoginCookies, SCReportManager reportManager, String parameters, boolean separatePageFiles,
            RenderWatcher renderWatcher) throws CMException 
    {
        super(reportType, scRequest, renderRow, portalItem, scUserSession, c8Connection, uniqueKey, inFactory, 
                mobileDb, c8Config, persistenceStore, config, tcLoginCookies, reportManager, parameters,
                separatePageFiles, renderWatcher);
        
        // Each of the three constructors ends with init, so perfLogger is set whichever overload
        // is used.
        init();
    }
    
    public TimedRegularReportRunner(Class reportType, ISCRequest scRequest, IRenderRow renderRow, C8.PortalItem portalItem, 
            SCUserSession scUserSession, C8Connection c8Connection, String uniqueKey, 
            IInputStreamFactory inFactory, IMobileDatabase mobileDb,
            IC8Configuration c8Config, IPersistenceStore persistenceStore, IConfiguration config,
            Hashtable tcLoginCookies, SCReportManager reportManager, String parameters, 
            boolean separatePageFiles, boolean ignoreOptionalPrompt, RenderWatcher renderWatcher) throws CMException {
        super(reportType, scRequest, renderRow, portalItem, scUserSession, c8Connection, uniqueKey, inFactory, 
                mobileDb, c8Config, persistenceStore, config, tcLoginCookies, reportManager, parameters, 
                separatePageFiles, ignoreOptionalPrompt, renderWatcher);
        
        init();
    }
    
    public TimedRegularReportRunner(Class reportType, ISCRequest scRequest, IRenderRow renderRow, C8.PortalItem portalItem, 
            SCUserSession scUserSession, C8Connection c8Connection, String uniqueKey, 
            IInputStreamFactory inFactory, IMobileDatabase mobileDb, IDrillUpDownParam drillUpDownParams, String sharedDir,
            IC8Configuration c8Config, IPersistenceStore persistenceStore, IConfiguration config,
            Hashtable tcLoginCookies, SCReportManager reportManager, String parameters, RenderWatcher renderWatcher)
            throws CMException {
        super(reportType, scRequest, renderRow, portalItem, scUserSession, c8Connection, uniqueKey, inFactory, 
                mobileDb, drillUpDownParams, sharedDir, c8Config, persistenceStore, config, tcLoginCookies, 
                reportManager, parameters, renderWatcher);
        
        init();
    }
    
    protected void init() {
        // The logger is registered against RegularReportRunner.class, not this subclass. Because
        // init is protected, a subclass override that omits this assignment leaves perfLogger
        // unset for the timed methods.
        perfLogger = PerfLoggerFactory.getInstance().makeLogger(loggerName, RegularReportRunner.class);
    }

    public void runReport(C8Connection connection, int[] userIDs, String outputType) throws CMException {
        if (fatalEnabled) {
            
        	// Built only when fatal timing is on. For a scheduled run of source path /content/a it
        	// reads run scheduled regular report: /content/a; without the flag, the word scheduled
        	// is dropped.
        	String description = "run " + (runScheduledReport ? "scheduled " : "") + "regular report: " + getPortalItem().sourcePath;
            
            // Fatal level with an empty indent, the outermost of the three timings in this runner.
            PerfTimer timer = startTimer(fatal, "", "runReport", description);
    
            try {
                super.runReport(connection, userIDs, outputType);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
        	// The method returns void, so the else keeps the untimed call from running a second
        	// time after the timed branch.
        	super.runReport(connection, userIDs, outputType);
        }
    }

	/**
	 * Forwards this runner's logger and the call details to PerfLoggerUtil, which returns the
	 * timer that each caller later stops.
	 */
	private PerfTimer startTimer(PerfLogger.Level level, String indent, String method, String descriptionBase) {
		return PerfLoggerUtil.startTimer(perfLogger, level, indent, method, descriptionBase);
	}
    
    public IRunResponse runReportPage(int pageID, C8Connection c8connection, int[] userID, String prompts, String reportOutputFormat, String rootTempBuxPath, boolean isBux) throws CMException {
        if (errorEnabled) {
            
        	// A negative pageID gives an empty description. Otherwise the zero-based ID is shown
        	// one-based: pageID 0 becomes page 1 and pageID 4 becomes page 5.
        	String description = pageID < 0 ? "" : "page " + (pageID+1);
            
            PerfTimer timer = startTimer(error, "  ", "runReportPage", description);
    
            try {
                return super.runReportPage(pageID, c8connection, userID, prompts, reportOutputFormat, rootTempBuxPath, isBux);
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        return super.runReportPage(pageID, c8connection, userID, prompts, reportOutputFormat, rootTempBuxPath, isBux);
    }
    
    public IRunResponse performReportRun(int pageID, String prompts, String rootTempBuxPath, String reportOutputFormat) throws CMException {
        if (warnEnabled) {
            
            // Warn level with a four-space indent. The description is a fixed label, so pageID and
            // prompts do not appear in this entry.
            PerfTimer timer = startTimer(warn, "    ", "performReportRun", "getting report");
    
            try {
                return super.performReportRun(pageID, prompts, rootTempBuxPath, reportOutputFormat);
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        return super.performReportRun(pageID, prompts, rootTempBuxPath, reportOutputFormat);
    }
    
    /**
     * Only changes the wording of the runReport description, so it must be set before runReport
     * for the word scheduled to appear.
     */
    public void setRunScheduledReport(boolean runScheduledReport) {
    	this.runScheduledReport = runScheduledReport;
    }
}
