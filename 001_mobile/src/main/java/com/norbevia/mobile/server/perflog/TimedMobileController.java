/*
 * Subclass of MobileController that times request handling when its perf logger levels are
 * enabled. handleRequest is timed at fatal with no indent, and handler matching and request
 * execution are timed at error with a two-space indent as steps below it. Each timed call stops
 * its timer in a finally block, so exceptions still produce a timing entry. The superclass result
 * is returned unchanged.
 */
package com.norbevia.mobile.server.perflog;

import com.norbevia.mobile.c8.perflog.PerfLoggerConstants;
import com.norbevia.mobile.c8.perflog.PerfLoggerFactory;
import com.norbevia.mobile.c8.perflog.PerfLoggerUtil;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.bus.MobileController;
import com.norbevia.mobile.server.bus.MobileService;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.handler.IConditionalHandler;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;

import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.io.IOException;

public class TimedMobileController extends MobileController implements PerfLoggerConstants {
    private static final String loggerName = "Perf.MOB.MobileController";
    /**
     * Read once when the class loads, so later configuration changes do not affect which methods
     * are timed.
     */
    static boolean fatalEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(fatal,
            loggerName);
    static boolean errorEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(error,
            loggerName);
    
    PerfLogger perfLogger;
    
    /**
     * Only the fatal flag is exposed, matching the outermost timed call.
     */
    public static boolean isLoggerEnabled() {
        return fatalEnabled;
    }
    
    /**
     * perfLogger stays null until the superclass constructor has returned.
     */
    public TimedMobileController(MobileService context)  throws IOException, ScriptException, ResourceException, CMException {
        super(context);
        perfLogger = getPerfLogger();
    }

    protected PerfLogger getPerfLogger() {
        // The logger is keyed to MobileController rather than to this subclass.
        return PerfLoggerFactory.getInstance().makeLogger(loggerName, MobileController.class);
    }
    
    private PerfTimer startTimer(PerfLogger.Level level, String indent, String method, String descrip) {
        return PerfLoggerUtil.startTimer(perfLogger, level, indent, method, descrip);
    }

    public SCResponse handleRequest(SCUserSession session, ISCRequest scRequest)
            throws Exception {
        SCResponse scResponse = null;
        if (fatalEnabled) {
            PerfTimer timer = startTimer(fatal, "", "handleRequest", null);
            try {
                scResponse = super.handleRequest(session, scRequest);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            scResponse = super.handleRequest(session, scRequest);
        }
        return scResponse;
    }


    protected SCResponse executeRequest(SCUserSession session, ISCRequest scRequest,
            IConditionalHandler handler) throws Exception, CMException {
        SCResponse scResponse = null;
        // When error timing is on, handler and scRequest must be non-null, since both are
        // dereferenced before the superclass call.
        if (errorEnabled) {
            // The description is the handler name plus the request's PATH_INFO when present. For
            // example, handler "h" with PATH_INFO "/x" gives "h, /x", while a missing or empty
            // PATH_INFO leaves just "h".
            String descrip = handler.getName();
            String pathInfo = (String) scRequest.getEnvironmentVars().get("PATH_INFO");
            if (pathInfo != null && pathInfo.length() > 0) {
                descrip = descrip + ", " + pathInfo;
            }
            PerfTimer timer = startTimer(error, "  ", "executeRequest", descrip);
            try {
            	scResponse = super.executeRequest(session, scRequest, handler);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            scResponse = super.executeRequest(session, scRequest, handler);
        }
        return scResponse;
    }

    protected IConditionalHandler matchHandler(ISCRequest scRequest) {
        IConditionalHandler handler = null;
        if (errorEnabled) {
            // Times only the handler lookup, with no description; a null result is returned as it
            // is.
            PerfTimer timer = startTimer(error, "  ", "matchHandler", null);
            try {
                handler = super.matchHandler(scRequest);
            } finally {
                perfLogger.stopTimer(timer);
            }
        } else {
            handler = super.matchHandler(scRequest);
        }
        return handler;
    }
}
