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
     * Builds an ISQLDatabase of the given type from the given connection settings and pool. The
     * credentials are passed as plain strings, and SSLEnabled is passed on to the implementation.
     */
    public ISQLDatabase createFromBus(String databaseType, IConfiguration configuration, IConnectionPool connectionPool,
            String databaseName, String hostPort, String username, String password, String serviceName,
            String specifier, Properties props, boolean SSLEnabled)
            throws CMException;
}
