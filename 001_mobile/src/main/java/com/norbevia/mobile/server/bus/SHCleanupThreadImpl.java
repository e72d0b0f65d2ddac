package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.SCUserSessionCache;
import com.norbevia.mobile.standardedition.SEPathHelper;
import com.norbevia.mobile.vm.VM;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs periodic cleanup every cleanupInterval milliseconds until terminate is called, then runs
 * one last full cleanup.
 */
public class SHCleanupThreadImpl extends Thread implements SHCleanupThread {

    private static Class<SHCleanupThreadImpl> CLASS = SHCleanupThreadImpl.class;

    // any file in the temp dir with a pattern matching this will be deleted
    private static String AXIS_PATTERN = "^Axis.*axis$";

    private static String UDA_PATTERN = "^uda.*$";

    private IMobileDatabase database;

    /**
     * wether the thread should keep working
     */
    private volatile boolean isWorking;

    /**
     * set once terminate has been called; never cleared by run
     */
    private volatile boolean terminateRequested;
    /**
     * the age, in milliseconds, after which a temp resource is eligible for cleanup
     */
    private int tempResourceAge;

    /**
     * In days; -1 turns off removal of old report renders.
     */
    private int reportMaxAge;

    private int historyMaxDays;

    private int reportMaxVersion;
    private final SCUserSessionCache sessionCache;

    private int cleanupInterval;

    /**
     * One hour in milliseconds, used as the default for both the file age and the cleanup
     * interval.
     */
    public static final int DEFAULT_INTERVAL = 3600000;

    /**
     * Creates a new CleanupThreadImpl
     * 
     * @param configuration
     * @throws CMException
     */
    public SHCleanupThreadImpl(IConfiguration configuration, IMobileDatabase database, SCUserSessionCache sessionCache) throws CMException {
        if (configuration == null) {
            throw new IllegalArgumentException("configuration cannot be null");
        }
        if (database == null) {
            throw new IllegalArgumentException("database cannot be null");
        }
        initValue(configuration, database);
        this.sessionCache = sessionCache;
    }

    /* (non-Javadoc)
     * @see com.norbevia.mobile.server.bus.SHCleanupThread#dispose()
     */
    @Override
    public void dispose() {

    }

    /**
     * Synchronized, but run and cleanup read these fields without locking, so new values may be
     * seen from the next cycle.
     */
    public synchronized void configure(IConfiguration configuration, IMobileDatabase database) throws CMException {
        if (configuration == null) {
            throw new IllegalArgumentException("configuration cannot be null");
        }
        if (database == null) {
            throw new IllegalArgumentException("database cannot be null");
        }
        initValue(configuration, database);
    }

    /**
     * @param configuration
     */
    private void initValue(IConfiguration configuration, IMobileDatabase database) {
        this.database = database; // retrieve the appropriate database
        tempResourceAge = configuration.getInt("FILE_AGE", DEFAULT_INTERVAL); // in Millisecondes
        reportMaxAge = configuration.getInt("Reports.MaxAgeDays", -1); // in
        // days
        reportMaxVersion = configuration.getInt("Reports.MaxVersions", -1);
        historyMaxDays = configuration.getInt("History.MaxDays", 7);
        cleanupInterval = configuration.getInt("Service.CleanupInterval", DEFAULT_INTERVAL);
    }

    /* (non-Javadoc)
     * @see com.norbevia.mobile.server.bus.SHCleanupThread#terminate()
     */
    @Override
    public void terminate() {
        try {
            // The flag is cleared before interrupting so that the loop in run exits instead of
            // sleeping again.
            terminateRequested = true;
            isWorking = false;
            interrupt();
            Thread.yield();
            // Blocks until run has finished its final cleanup; an interrupt on the caller is
            // restored and waiting goes on.
            while (isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        } catch (Exception e) {
            // ignore failures
        } finally {
            dispose();
        }
    }

    /* (non-Javadoc)
     * @see com.norbevia.mobile.server.bus.SHCleanupThread#isWorking()
     */
    @Override
    public boolean isWorking() {
        return isWorking;
    }

    /* (non-Javadoc)
     * @see com.norbevia.mobile.server.bus.SHCleanupThread#run()
     */
    @Override
    public void run() {
        isWorking = true;
        VM.log(CLASS, 0, "Cleanup Thread started");
        while (isWorking && !terminateRequested) {
            try {
                cleanup(false);
                VM.log(CLASS, 0, "setting cleanup interval: " + cleanupInterval);
                Thread.sleep(cleanupInterval);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
        // the thread is no longer working, terminate all resources
        cleanup(true);
        VM.log(CLASS, 0, "Cleanup Thread stopped");
    }

    /**
     * preform all necessary cleanup actions, including cleaning up old reports, temp resources, expired user cache sessions, etc...
     * 
     * @param deleteAll
     *            forces the deletion of all temp resources, regardless of age, if set to true
     */
    private void cleanup(boolean deleteAll) {
        try {
            // cleanup user cache sessions
            sessionCache.cleanupExpiredSessions();
            // old report instances
            if (reportMaxAge != -1) {
                database.flushOldRenders(reportMaxAge);
            }
            deleteTempFiles(SEPathHelper.getTempDirPath(""), AXIS_PATTERN);
            deleteTempFiles(SEPathHelper.getTempDirPath(""), UDA_PATTERN);
            // delete old temp resources
            long referTime;
            // On the final pass all temp storage is removed regardless of age.
            if (deleteAll) {
                // don't take SQL DB timestamps into account
                database.removeAllTempStorage();
                referTime = System.currentTimeMillis();
            } else {
                // delete temp resources older than the specified thresholds
                // take SQL DB timestamps into account
                referTime = System.currentTimeMillis() - tempResourceAge;
                database.removeTempStorageModifiedBefore(new Date(referTime));
            }
            // delete unused blobs
            String[] unusedBlobs = database.getUnusedBlobs();
            for (String hash : unusedBlobs) {
                VM.log(CLASS, 0, "Cleanup unused blob hash:" + hash);
                database.deleteBlob(hash, null);
            }
            // delete old history
            referTime = System.currentTimeMillis() - (86400 * historyMaxDays * 1000L);
            database.removeHistoryBefore(new Date(referTime));

        } catch (CMException e) {
            // catch any errors and move on
            VM.log(CLASS, 3, e);
        } catch (IOException e) {
            // catch any errors and move on
            VM.log(CLASS, 3, e);
        }
    }

    /**
     * Deletes each file in the directory whose whole name matches the regex; failed deletions are
     * ignored.
     */
    private void deleteTempFiles(String tempDir, String pattern) {
        File dir = new File(tempDir);
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                Pattern p = Pattern.compile(pattern);
                Matcher m = p.matcher(children[i]);
                if (m.matches()) {
                    File file = new File(dir, children[i]);
                    file.delete();
                }
            }
        }
    }
}
