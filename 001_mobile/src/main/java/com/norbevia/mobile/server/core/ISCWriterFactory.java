package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IMobileDatabase;

/**
 * Interface for the creation of an ISCWriter
 *
 */
public interface ISCWriterFactory {

    /**
     * Factory method that instantiates the ISCWriter object
     * 
     * @param database
     * @param reportRunner
     * @param renderID
     * @param locale
     * @return the created writer
     * @throws CMException
     */
    public abstract ISCWriter createISCWriter(IMobileDatabase database,
            IC8ReportRunner reportRunner, int renderID, String locale) throws CMException;

}
