package com.norbevia.mobile.server.core;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Lets one thread wait on a render's completion while another thread reports its progress; every
 * live watcher is registered under its render id.
 */
public class RenderWatcher {
    
    // Render watchers, indexed by render id.
    static ConcurrentHashMap<Integer, RenderWatcher> renderWatchers = new ConcurrentHashMap<Integer, RenderWatcher>();
    /**
     * Key in renderWatchers; discard removes the entry stored under this id.
     */
    private int renderID;
    
    // Whether the report is complete.
    private boolean isComplete;

    /**
     * Construct a new render watcher for the specified render ID.
     */
    private RenderWatcher(int renderID) {
	this.renderID = renderID;
    }
    
    /**
     * Construct a render watcher for the specified render id.
     */
    public static RenderWatcher construct(int renderID) {
	// A second construct for the same id replaces the earlier entry, and discarding either watcher
	// then removes whichever one is registered.
	RenderWatcher watcher = new RenderWatcher(renderID);
	renderWatchers.put(renderID, watcher);
	return watcher;
    }

    /**
     * Discard the specified render watcher.
     */
    public static void discard(RenderWatcher watcher) {
	// Removal is by id only, so this drops any watcher registered under the id, even one other
	// than this instance.
	renderWatchers.remove(watcher.renderID);
    }

    /**
     * Determine whether the specified render is completed.
     * 
     * @param renderID the render id to query.
     * @param forSeconds the maximum number of seconds to wait for the report to complete.
     */
    public static boolean isRenderComplete(int renderID, int forSeconds) {
	boolean isRenderComplete = false;
	
	// If we can't find the render watcher, assume we finished before we
	// were able to set the watcher.
	RenderWatcher watcher = renderWatchers.get(renderID);
	// No registered watcher counts as complete, so an unknown or already discarded id also returns
	// true.
	if (watcher == null) {
	    isRenderComplete = true;
	} else {
	    // A zero or negative forSeconds polls the flag without blocking; isComplete is read here
	    // outside the watcher's lock.
	    isRenderComplete = (forSeconds > 0)?watcher.waitForCompletion(forSeconds):watcher.isComplete;
	}
	
	return isRenderComplete;
    }

    /**
     * Blocks while waiting for the rendering to complete up to the timeout.
     * 
     * @return false if still in progress, true if we are complete or prompting
     */
    public boolean waitForCompletion(final int forSeconds) {
	synchronized (this) {
	    if (!isComplete) {
		try {
		    // The timeout is in milliseconds, so 5 seconds becomes 5000; int overflow begins above
		    // roughly 2.1 million seconds.
		    wait(forSeconds * 1000);
		} catch (InterruptedException ie) { }
	    }
	    // Returning the flag rather than a timeout result means a wakeup that still finds the
	    // render incomplete reports false.
	    return isComplete;
	}
    }

    /**
     * Sets the state to available.
     */
    public void setAvailable() {
	synchronized (this) {
	    // Clearing the flag still wakes waiters, and they return false.
	    isComplete = false;
	    notifyAll();
	}
    }

    /**
     * Sets the state to prompting.
     */
    public void setPrompting() {
	synchronized (this) {
	    // Prompting sets the same flag as completion, so waiters cannot tell the two states apart.
	    isComplete = true;
	    notifyAll();
	}
    }

    /**
     * Sets the state to completed.
     */
    public void setComplete() {
	synchronized (this) {
	    isComplete = true;
	    notifyAll();
	}
    }
}
