package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.configuration.IConfiguration;

import java.util.Properties;

/**
 *  A factory interface to create ISQLDatabase objects using Norbevia resources
 *  
 */
public interface SQLDatabaseFactory {
    /**
     * Builds an ISQLDatabase from the given connection settings and pool. The credentials are
     * passed as plain strings, and useUnicode is passed on to the implementation.
     */
    public ISQLDatabase createFromBus(String disName, IConfiguration scconfig, IConnectionPool connectionPool,
            String databaseType, String databaseHost, String databasePort, String databaseName,
            String databaseUser, String databasePassword, Properties databaseProperties, boolean useUnicode)
            throws CMException;
}
