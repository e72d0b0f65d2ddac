/*
 * Supplies report writers through the factory interface; each call builds a new SCWriter, so its
 * size and ID counters and caches are never shared between calls.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IMobileDatabase;

/**
 * A Writer factory implementation.
 *
 */
public class SCWriterFactory implements ISCWriterFactory {
    
    public SCWriterFactory() {
    }
    
    /* 
     * @see com.norbevia.mobile.server.core.ISCWriterFactory#createISCWriter(com.norbevia.mobile.database.IMobileDatabase, com.norbevia.mobile.c8.IC8ReportRunner, int, java.lang.String)
     */
    public ISCWriter createISCWriter(IMobileDatabase database, IC8ReportRunner reportRunnerHost, int reportID, String c8GatewayUrl) throws CMException {
        // Construction asks the database for the rendering's highest blob ID, so it can throw
        // CMException.
        return new SCWriter( database, reportRunnerHost, reportID, c8GatewayUrl );
    }

}
