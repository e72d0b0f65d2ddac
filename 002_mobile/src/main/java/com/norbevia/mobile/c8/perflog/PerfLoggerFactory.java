package com.norbevia.mobile.c8.perflog;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.util.PerfLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates perf loggers and keeps the request and session ids for every thread.
 */
public class PerfLoggerFactory {

    /**
     * Mutable holder; cleanRequestThread nulls its fields in place instead of removing the map
     * entry.
     */
    static class PerThreadStuff {
	String requestId;
	String sessionId;

	public PerThreadStuff(String requestId, String sessionId) {
	    this.requestId = requestId;
	    this.sessionId = sessionId;
	}
    }

    static class MobPerfLogger extends PerfLogger {
	public MobPerfLogger(final String name, final Class<?> clazz, String requestId, String sessionId) {
	    super(name, clazz);
	    // String.valueOf turns a null id into the text "null", so loggers made on a thread without
	    // ids still carry non-null values.
	    this.requestId = String.valueOf(requestId);
	    this.sessionId = String.valueOf(sessionId);
	}

	String getRequestID() {
	    return requestId;
	}

	String getSessionID() {
	    return sessionId;
	}
    }

    /**
     * Keyed by thread id, so an entry outlives the request and is reused if the thread id comes
     * back, for example in a pool.
     */
    ConcurrentHashMap<Long, PerThreadStuff> perThreadMap = new ConcurrentHashMap<Long, PerThreadStuff>();

    private static PerfLoggerFactory instance = null;

    /**
     * Synchronized so two threads that both see a null instance create only one factory.
     */
    private static synchronized void initialize() {
	if (instance == null) {
	    instance = new PerfLoggerFactory();
	}
    }

    /**
     * Drops the factory and its per-thread map; the next getInstance builds a fresh one.
     */
    public static void terminate() {
	instance = null;
    }

    /**
     * Null check outside the lock avoids synchronizing once the factory exists.
     */
    public static PerfLoggerFactory getInstance() {
	if (instance == null) {
	    initialize();
	}
	return instance;
    }

    /**
     * Stores the ids of this request for the current thread.
     */
    public void setupRequestThread(BIBusEnvelope env) {
	// get the information to log from the envelope.
	String requestId = env.getRequestContext();
	// A later call on the same thread replaces the earlier ids.
	String sessionId = env.getSessionContext();

	// Keep this request's IDs in the map, keyed by the current thread's id.
	perThreadMap.put(Thread.currentThread().getId(), new PerThreadStuff(requestId, sessionId));
    }

    /**
     * Clears the ids but keeps the entry, so the map keeps one entry per thread that ever called
     * setupRequestThread.
     */
    public void cleanRequestThread() {
	PerfLoggerFactory.PerThreadStuff pts = perThreadMap.get(Thread.currentThread().getId());
	if (pts != null) {
	    pts.requestId = null;
	    pts.sessionId = null;
	}
    }

    /**
     * Loggers take the ids current at creation time; later changes to the thread's ids do not
     * reach an existing logger.
     */
    public PerfLogger makeLogger(String name, Class<?> clazz) {
	PerfLoggerFactory.PerThreadStuff pts = perThreadMap.get(Thread.currentThread().getId());
	if (pts != null) {
	    return new PerfLoggerFactory.MobPerfLogger(name, clazz, pts.requestId, pts.sessionId);
	} else {
	    return new PerfLoggerFactory.MobPerfLogger(name, clazz, null, null);
	}
    }

    /**
     * Check if a specific perf logger level is enabled.
     * 
     * Note that this allocates a new PerfLogger!
     */
    public boolean isLoggerEnabled(PerfLogger.Level level, String loggerName) {
	// Only the logger name decides the answer; getClass() just fills the constructor argument.
	return new PerfLogger(loggerName, getClass()).isPerfLevelEnabled(level);
    }

}
