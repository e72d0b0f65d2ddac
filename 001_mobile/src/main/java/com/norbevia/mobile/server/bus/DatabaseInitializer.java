package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.SQLDatabaseFactory;
import com.norbevia.mobile.server.core.SCConfiguration;

import org.dom4j.Element;

/**
 * This interface has to be implemented by a class to initialize and return
 * the database object.
 *
 */
public interface DatabaseInitializer {
    /**
     * Initialize the database object and returns it.
     *
     * @param dsiElement the configuration element
     * @param config deployment objects configuration parameters
     * @param c8Config the C8Configuration object
     * @param sqlFactory the sqlfactory used to access the database
     * @return the database object initialized
     */
    public IMobileDatabase initDatabase(Element dsiElement, SCConfiguration config, IC8Configuration c8Config, SQLDatabaseFactory sqlFactory) throws CMException;
}
