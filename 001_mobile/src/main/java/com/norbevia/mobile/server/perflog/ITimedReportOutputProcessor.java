/*
 * Declares the callbacks a timed report run uses to turn a rendered page into an IReport, report a
 * compile failure for the target users, and gather extra files for rendering; it inherits the perf
 * logging level constants.
 */
package com.norbevia.mobile.server.perflog;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.perflog.PerfLoggerConstants;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.generator.IReport;

import java.io.File;
import java.util.HashMap;

public interface ITimedReportOutputProcessor extends PerfLoggerConstants {

    public IReport processReportOutput
        ( int pageno, String pageName, int[] targetUserIDs
        , C8Connection c8Connection, String name2, int rowNum
        ) throws CMException;
    
    public void compileError
        ( Exception e, int[] targetUserIDs, int pageno
        , boolean flag) throws CMException;
    
    public boolean storeExtraResourceForReport() throws CMException;
    
    public void addFilesToRender(File rootDir,
            HashMap<String, String> extraFiles) throws CMException;
}
