/*
 * Wraps another IReportOutputProcessor, timing selected calls through the
 * Perf.MOB.run.processor.full logger and forwarding every call to the wrapped processor.
 * processReportOutput and compileErrorPages are timed at warn level, storeExtraResourceForReport
 * at error level, and processResource and getResourceBytes at debug level. The remaining interface
 * methods delegate directly without a timer. The level flags are static finals read once at class
 * initialization, while the wrapped processor and the logger are set per instance by the
 * constructor. Results and exceptions from the wrapped processor pass through unchanged.
 */
package com.norbevia.mobile.server.perflog;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.perflog.PerfLoggerConstants;
import com.norbevia.mobile.c8.perflog.PerfLoggerFactory;
import com.norbevia.mobile.c8.perflog.PerfLoggerUtil;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TimedReportOutputProcessor implements IReportOutputProcessor, PerfLoggerConstants {
    
    private static final String loggerName = "Perf.MOB.run.processor.full";
    /**
     * Final and computed once at class initialization, so changing the logger configuration later
     * has no effect on which calls this class times.
     */
    private static final boolean fatalEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(fatal, loggerName);
    private static final boolean errorEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(error, loggerName);
    private static final boolean warnEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(warn, loggerName);
    private static final boolean infoEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(info, loggerName);
    private static final boolean debugEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(debug, loggerName);
    
    /**
     * The wrapped processor receives every call, and each of its results is returned as is.
     */
    private IReportOutputProcessor processor;
    private PerfLogger perfLogger;
	
	public static boolean isLoggerEnabled() {
		return fatalEnabled;
	}
    
    /**
     * processor must not be null: init calls getClass on it, which would throw
     * NullPointerException during construction.
     */
    public TimedReportOutputProcessor(IReportOutputProcessor processor) {
    	this.processor = processor;
    	init();
    }
    
    private void init() {
        // The logger is created for the wrapped processor's runtime class rather than for this
        // wrapper.
        perfLogger = PerfLoggerFactory.getInstance().makeLogger(loggerName, processor.getClass());
    }
    
	private PerfTimer startTimer(PerfLogger.Level level, String indent, String method, String descriptionBase) {
		return PerfLoggerUtil.startTimer(perfLogger, level, indent, method, descriptionBase);
	}

    public void processReportOutput(int pageIndex, IRunResponse result, int[] userID, C8Connection c8connection, String prompts, int startExtractPage, String rootTempBuxPath, boolean isBux) throws CMException {
        if (warnEnabled) {
            
            // The timer is stopped in finally, so it closes even when the wrapped call throws
            // CMException. With warn off, the else branch calls the wrapped processor exactly
            // once, with no timer.
            PerfTimer timer = startTimer(warn, "    ", "processReportOutput", "full output processing");
    
            try {
            	processor.processReportOutput(pageIndex, result, userID, c8connection, prompts, startExtractPage, rootTempBuxPath, isBux);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
        	processor.processReportOutput(pageIndex, result, userID, c8connection, prompts, startExtractPage, rootTempBuxPath, isBux);
        }
    }
    
    public void compileErrorPages(Exception e, int[] userID, int pageID, boolean storeResources, Locale locale) throws CMException {
        if (warnEnabled) {
            
            // The timer is labelled compileError, not compileErrorPages, so log entries for this
            // call carry the shorter label.
            PerfTimer timer = startTimer(warn, "    ", "compileError", "full error report compilation");
    
            try {
            	processor.compileErrorPages(e, userID, pageID, storeResources, locale);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
        	processor.compileErrorPages(e, userID, pageID, storeResources, locale);
        }
    }
    
    public boolean storeExtraResourceForReport(boolean storeCSS) throws CMException {
        if (errorEnabled) {
            
            // Error level with a two-space indent. The boolean from the wrapped processor is
            // returned from inside try, and finally still stops the timer first.
            PerfTimer timer = startTimer(error, "  ", "storeExtraResourceForReport", "saving extra resources to database");
    
            try {
                return processor.storeExtraResourceForReport(storeCSS);
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        return processor.storeExtraResourceForReport(storeCSS);
    }
    
    public void processResource(byte[] aRes, String aLocation, String aContent, String aTempDir, String aC8TempDir, int aContentType, int aBlobID, int aWidgetID, int aCompress, int aReportPage, int aThumbnailIndex) {
        if (debugEnabled) {
            
            // Debug level with an eight-space indent. With a null location, the description names
            // the content type, so aContentType 3 gives FORMAT: 3; otherwise the location itself
            // is used.
            PerfTimer timer = startTimer(debug, "        ", "processResource", "" + (aLocation == null ? "FORMAT: " + aContentType : aLocation));
    
            try {
            	processor.processResource(aRes, aLocation, aContent, aTempDir, aC8TempDir, aContentType, aBlobID, aWidgetID, aCompress, aReportPage, aThumbnailIndex);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
        	processor.processResource(aRes, aLocation, aContent, aTempDir, aC8TempDir, aContentType, aBlobID, aWidgetID, aCompress, aReportPage, aThumbnailIndex);
        }
    }
    
    public byte[] getResourceBytes(String aResourceID) throws CMException {
        if (debugEnabled) {
            
            // The resource ID is the description; the bytes come straight from the wrapped
            // processor.
            PerfTimer timer = startTimer(debug, "        ", "getResourceBytes", aResourceID);
    
            try {
                return processor.getResourceBytes(aResourceID);
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        return processor.getResourceBytes(aResourceID);
    }

	/**
	 * From here to the end, each method forwards directly to the wrapped processor with no timing,
	 * so these calls never produce entries in this logger.
	 */
	public void addFilesToRender(File aOutputFolder, HashMap<String, String> aAlreadyRenderedFiles) throws CMException {
		processor.addFilesToRender(aOutputFolder, aAlreadyRenderedFiles);
	}

	public int getRenderPageCount() {
		return processor.getRenderPageCount();
	}

	public boolean reportHasNextPage() {
		return processor.reportHasNextPage();
	}

	public boolean reportIsBuxReport() {
		return processor.reportIsBuxReport();
	}

	public void updateNumberOfPagesInRender(int aPageIndex, int aPageCount) {
		processor.updateNumberOfPagesInRender(aPageIndex, aPageCount);
	}

	public void processStaticResource(String aID, String aLocation, int aContentFormat, int aSourceDataBlobId) {
		processor.processStaticResource(aID, aLocation, aContentFormat, aSourceDataBlobId);
	}

	public IConfiguration getConfiguration() {
		return processor.getConfiguration();
	}

	public String getC8TempDirectory() {
		return processor.getC8TempDirectory();
	}

    public Map<String, Map<String, String>> getGeneratedResources() {
        return processor.getGeneratedResources();
    }

	public void storeTempContentAsResource(IVMWriter aDatabaseWriter, String aTmpFilePath, String aLocation, int aContentFormat, int aCompress, int aTextData, boolean aShouldCompress) throws CMException {
		processor.storeTempContentAsResource(aDatabaseWriter, aTmpFilePath, aLocation, aContentFormat, aCompress, aTextData, aShouldCompress);
	}

    public void setReportCompiler(ReportCompiler reportCompiler) {
        processor.setReportCompiler(reportCompiler);
    }

	public String getReportOutputType() {
		return processor.getReportOutputType();
	}

	public void setOutputTypeMask(int aMask) {
		processor.setOutputTypeMask(aMask);
	}

	public boolean isTrickleByDefault() {
		return processor.isTrickleByDefault();
	}
}
