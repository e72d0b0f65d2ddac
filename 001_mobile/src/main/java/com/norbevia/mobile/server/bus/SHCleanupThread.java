package com.norbevia.mobile.server.bus;

/**
 * A cleanup worker with start, stop and working-state control.
 */
public interface SHCleanupThread {

    public void start();

    /**
     * Call before the thread is disposed.
     */
    public void dispose();

    public void terminate();

    public boolean isWorking();

    public void run();

}
