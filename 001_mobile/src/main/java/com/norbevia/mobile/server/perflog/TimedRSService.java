/*
 * Wraps the prompt and session-store calls of RSService so that each one can be timed through a
 * PerfLogger named Perf.MOB.RSService. Every override checks a static flag for its level. When the
 * flag is set, it starts a timer, calls the superclass method inside try and stops the timer in
 * finally. When the flag is clear, it calls the superclass method directly. The flags are read
 * once at class initialization and shared by all instances, while each instance gets its own
 * logger in the constructor. Error-level calls pass an indent of two spaces and warn-level calls
 * four.
 */
package com.norbevia.mobile.server.perflog;

import com.norbevia.developer.schemas.bibus._3.ParameterValue;
import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.Conversation;
import com.norbevia.mobile.c8.PromptPage;
import com.norbevia.mobile.c8.perflog.PerfLoggerConstants;
import com.norbevia.mobile.c8.perflog.PerfLoggerFactory;
import com.norbevia.mobile.c8.perflog.PerfLoggerUtil;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.bus.PromptValue;
import com.norbevia.mobile.server.bus.RSService;
import com.norbevia.mobile.server.bus.SearchPromptValue;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;

import java.rmi.RemoteException;

import org.dom4j.Document;
import org.dom4j.DocumentException;

public class TimedRSService extends RSService implements PerfLoggerConstants {
        
    /**
     * Used both for the level checks below and for makeLogger, so the flags and the logger refer
     * to the same logger name.
     */
    private static final String loggerName = "Perf.MOB.RSService";
    /**
     * Evaluated once when the class is initialized, so a later change to the logger configuration
     * is not seen by these flags. Only the error and warn flags gate timing in this class.
     */
    static boolean fatalEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(fatal, loggerName);
    static boolean errorEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(error, loggerName);
    static boolean warnEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(warn, loggerName);
    
    /**
     * Per-instance logger assigned in the constructor; every timed branch below stops its timer on
     * it.
     */
    PerfLogger perfLogger;
	
	/**
	 * Reports only the fatal-level flag computed at class initialization; the error and warn flags
	 * are not consulted.
	 */
	public static boolean isLoggerEnabled() {
		return fatalEnabled;
	}

    public TimedRSService(C8Connection conn, C8PortalTreeQueryMachineFactory queryTreeFactory) {
        super(conn, queryTreeFactory);
        
        // getPerfLogger is overridable and runs during construction, so an override must not rely
        // on fields of its own subclass, which are not yet assigned at this point.
        perfLogger = getPerfLogger();
    }
    
    /**
     * Builds the logger under Perf.MOB.RSService but registers it against RSService.class rather
     * than against this subclass.
     */
    protected PerfLogger getPerfLogger() {
    	return PerfLoggerFactory.getInstance().makeLogger(loggerName, RSService.class);
    }

    public boolean hasPrompt(String sourcePath) throws CMException {
        if (errorEnabled) {
            
            // The source path is the description. The superclass call sits in try, so the timer is
            // stopped in finally even when hasPrompt throws CMException, and the result is
            // returned unchanged.
            PerfTimer timer = startTimer(error, "  ", "hasPrompt", sourcePath);
    
            try {
                return super.hasPrompt(sourcePath);
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        // Untimed path when error-level timing is off: the same call, with no timer created.
        return super.hasPrompt(sourcePath);
    }

	/**
	 * Shared helper for every timed method; it forwards this instance's perfLogger with the level,
	 * indent, method label and description to PerfLoggerUtil.
	 */
	private PerfTimer startTimer(PerfLogger.Level level, String indent, String method, String descriptionBase) {
		return PerfLoggerUtil.startTimer(perfLogger, level, indent, method, descriptionBase);
	}

    public String generatePromptID() throws CMException {
        if (errorEnabled) {
            
            // No per-call detail is available, so the description is null.
            PerfTimer timer = startTimer(error, "  ", "generatePromptID", null);
    
            try {
                return super.generatePromptID();
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        return super.generatePromptID();
    }
    
    public String querySearchPathForURL(String sourcePath) throws CMException {
        if (errorEnabled) {
            
            PerfTimer timer = startTimer(error, "  ", "querySearchPathForURL", sourcePath);
    
            try {
                return super.querySearchPathForURL(sourcePath);
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        return super.querySearchPathForURL(sourcePath);
    }
    
    public PromptValue[] getPrompts(Document promptDoc) throws CMException {
        if (errorEnabled) {
            
            // A fixed label is used as the description; the Document itself is not handed to the
            // logger.
            PerfTimer timer = startTimer(error, "  ", "getPrompts", "document");
    
            try {
                return super.getPrompts(promptDoc);
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        return super.getPrompts(promptDoc);
    }
    
    public String createPromptID() throws CMException {
        // createPromptID and getPromptAnswers are timed at warn level with a four-space indent, so
        // they are recorded only when the more detailed warn level is enabled.
        if (warnEnabled) {
            
            PerfTimer timer = startTimer(warn, "    ", "createPromptID", null);
    
            try {
                return super.createPromptID();
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        return super.createPromptID();
    }
    
    /** Get the prompt answers from a completed prompt dialog
     *  @param promptID the ID of the prompt dialog
     *  @return a Document representing the prompt answers
     *  @throws CMException */
    public Document getPromptAnswers(String promptID) throws CMException, RemoteException, DocumentException {
        if (warnEnabled) {
            
            // The prompt dialog ID is the description. RemoteException and DocumentException
            // propagate through the finally block just as CMException does.
            PerfTimer timer = startTimer(warn, "    ", "getPromptAnswers", promptID);
    
            try {
                return super.getPromptAnswers(promptID);
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        return super.getPromptAnswers(promptID);
    }

    public String getSavedSessionInfo(String uniqueID) throws CMException {
        if (errorEnabled) {
            
            PerfTimer timer = startTimer(error, "  ", "getSavedSessionInfo", uniqueID);
    
            try {
                return super.getSavedSessionInfo(uniqueID);
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        return super.getSavedSessionInfo(uniqueID);
    }

    public String saveToCMSession(String state) throws CMException {
        if (errorEnabled) {
            
            // The whole state string becomes the description, so the log entry grows with the size
            // of the saved state.
            PerfTimer timer = startTimer(error, "  ", "saveToCMSession", state);
    
            try {
                return super.saveToCMSession(state);
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        return super.saveToCMSession(state);
    }
    
    public void updateSessionInfo(String state, String id) throws CMException {
        // The method returns void, so the explicit else is what keeps the untimed call from
        // running a second time after the timed branch.
        if (errorEnabled) {
        	
        	// Built only inside the enabled branch, so the concatenation is skipped when timing is
        	// off. For state abc and id 7 it yields stateData: abc, storeID: 7.
        	String description = "stateData: " + state + ", storeID: " + id;
            
            PerfTimer timer = startTimer(error, "  ", "updateSessionInfo", description);
    
            try {
                super.updateSessionInfo(state, id);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
        	super.updateSessionInfo(state, id);
        }
    }
    
    public void deleteSessionInfo(String id) throws CMException {
        if (errorEnabled) {
            
            PerfTimer timer = startTimer(error, "  ", "deleteSessionInfo", id);
    
            try {
                super.deleteSessionInfo(id);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
        	super.deleteSessionInfo(id);
        }
    }
    
    public PromptPage getPromptPages(String sourcePath, Conversation conversation, ParameterValue[] reportParams, SearchPromptValue searchParams, boolean isBUXReport) throws CMException {
        if (errorEnabled) {
            
            // Only the source path describes the call; the conversation, parameters, search values
            // and BUX flag are passed through untouched.
            PerfTimer timer = startTimer(error, "  ", "getPromptPages", sourcePath);
    
            try {
                return super.getPromptPages(sourcePath, conversation, reportParams, searchParams, isBUXReport);
            } finally {
                perfLogger.stopTimer(timer);
            }
        }
        
        return super.getPromptPages(sourcePath, conversation, reportParams, searchParams, isBUXReport);
    }

}
