/*
 * Subclass of MobileService that times each incoming message at the top level when the fatal perf
 * level is enabled. Both entry points first bind the request envelope to the current thread
 * through PerfLoggerFactory, then run a timer around the superclass call. Two nested finally
 * blocks fix the order: the timer is stopped first, then the thread binding is cleared, even when
 * the call throws. With the level off, both methods delegate directly.
 */
package com.norbevia.mobile.server.perflog;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.perflog.PerfLoggerConstants;
import com.norbevia.mobile.c8.perflog.PerfLoggerFactory;
import com.norbevia.mobile.c8.perflog.PerfLoggerUtil;
import com.norbevia.mobile.database.SQLDatabaseFactory;
import com.norbevia.mobile.server.bus.APNSFactoryFactory;
import com.norbevia.mobile.server.bus.CleanupThreadFactory;
import com.norbevia.mobile.server.bus.DatabaseInitializer;
import com.norbevia.mobile.server.bus.MobileService;
import com.norbevia.mobile.server.bus.TempStoreFactory;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.factory.MobileControllerFactory;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorMBean;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.util.PerfLogger;
import com.norbevia.pogo.util.PerfTimer;

import org.dom4j.Element;

public class TimedMobileService extends MobileService implements PerfLoggerConstants  {
   
    public static final String loggerName = "Perf.MOB.MobileService";
    /**
     * Read once at class load, so configuration changes made later do not take effect here.
     */
    static boolean fatalEnabled = PerfLoggerFactory.getInstance().isLoggerEnabled(fatal,
            loggerName);

    PerfLogger perfLogger;
    
    public static boolean isLoggerEnabled() {
        return fatalEnabled;
    }

    /**
     * perfLogger is only assigned after the superclass constructor completes.
     */
    public TimedMobileService(IC8Configuration c8Conf, Element dbConf,
            Element notifConf, SCConfiguration confFile,
            InteractiveReportMonitorMBean delegate,
            DatabaseInitializer databaseInitializer,
            SQLDatabaseFactory dbFactory,
            CleanupThreadFactory cleanupFactory,
            CAMFactory camFactory,
            TempStoreFactory tempStoreFactory,
            APNSFactoryFactory apnsFactoryFactory,
            MobileControllerFactory mobileControllerFactory) throws Exception {
        super(c8Conf, dbConf, notifConf, confFile, delegate, databaseInitializer, dbFactory, cleanupFactory, camFactory, tempStoreFactory, apnsFactoryFactory, mobileControllerFactory);
        perfLogger = getPerfLogger();
    }

    protected PerfLogger getPerfLogger() {
        // The logger is keyed to MobileService rather than to this subclass.
        return PerfLoggerFactory.getInstance().makeLogger(loggerName, MobileService.class);
    }

    private PerfTimer startTimer(PerfLogger.Level level, String indent, String method, String descrip) {
        return PerfLoggerUtil.startTimer(perfLogger, level, indent, method, descrip);
    }

    public void invokeImpl(MessageContext mc) throws PogoException {
        if (fatalEnabled) {
        	// PATH_INFO is read before the thread is set up and becomes the timer's description.
        	String url = getRequestEnvelope(mc).getEnvironmentValue("PATH_INFO");
            try {                
                // Called inside the outer try, so cleanRequestThread runs even if this setup or
                // the timer start fails.
                PerfLoggerFactory.getInstance().setupRequestThread(getRequestEnvelope(mc));
                PerfTimer timer = startTimer(fatal,  "", "invokeImpl", url);
                try {
                    super.invokeImpl(mc);
                } finally {
                    // Stopped before the thread binding is cleared, so the stop happens while the
                    // request is still bound.
                    perfLogger.stopTimer(timer);
                }            	
            } finally {
                PerfLoggerFactory.getInstance().cleanRequestThread();
            }            
        } else {
            super.invokeImpl(mc);
        }
    }
    
    /**
     * The asynchronous entry point follows the same setup, timing and cleanup order as invokeImpl
     * but logs no request path.
     */
    public void invoke(AsyncContext ac) {
        if (fatalEnabled) {            
            try {
            	PerfLoggerFactory.getInstance().setupRequestThread(getRequestEnvelope(ac.getMessageContext()));
                PerfTimer timer = startTimer(fatal, "", "invoke", null);
                try {
                    super.invoke(ac);
                } finally {
                    perfLogger.stopTimer(timer);
                }
        	} finally {
        		PerfLoggerFactory.getInstance().cleanRequestThread();
        	}
        } else {
            super.invoke(ac);
        }
    }
}
