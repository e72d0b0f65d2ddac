/*
 * Connects to Oracle in one of three ways. The first uses a thin URL from host:port and service
 * name. The second uses a thin URL from a single specifier. The third uses a Kerberos driver URL
 * from a server SPN, with extra properties and no user or password. Each constructor reads an
 * optional blob chunk size that getMaxBlobChunkSize prefers over its driver-version default.
 * Cleaning first drops tables in passes, taking those no foreign key points at first, then runs
 * the shared DatabaseCleaner.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.configuration.IConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Manages an application's connections to an Oracle home/README database
 */
@SuppressWarnings("nls")
public class DBOracleDatabase extends DBSqlDatabase {

	public final static String DEFAULT_DRIVER_CLASS = "oracle.jdbc.driver.OracleDriver";
	public final static String DEFAULT_CONNECTION_URL = "jdbc:oracle:thin:@{1}:{2}";
	public final static String DEFAULT_CONNECTION_ADVANCED_URL = "jdbc:oracle:thin:@{1}";

	public final static String KERBEROS_DRIVER_CLASS = "com.ibm.ba.kerberos.OracleKerberosDriver";
	public final static String DEFAULT_CONNECTION_KERBEROS_URL = "jdbc:norbevia:oracle:kerb:@{1}";

	private final static int MAX_BLOB_CHUNK_SIZE_BIG = 1000000;
	private final static int MAX_BLOB_CHUNK_SIZE_SMALL = 2000;
	
	private int oracleBlobChunkSize = -1;			// Blob chunk size; -1 unless set in the configuration
	
	public DBOracleDatabase(
			IConnectionPool connectionPool,
			String driverClass,
			String connectionUrl,
			String hostPort,
			String serviceName,
			String username, 
			String password, 
			IConfiguration config)
		throws CMException {

		super(
			true, 
			connectionPool,
			driverClass,
			CMStringHelper.formatString(connectionUrl, new String[] { hostPort, serviceName }),
			"oracle",
			username,
			password,
			hostPort,
			serviceName,
			null, 
			config); 

		// A null configuration leaves the chunk size at -1, so the driver-version default is used.
		if (config != null) {
			oracleBlobChunkSize = config.getInt("Database.MaxBlobChunkSize", -1);
		}
	}

	public DBOracleDatabase(
			IConnectionPool connectionPool,
			String driverClass,
			String connectionUrl,
			String hostPort,
			String serviceName,
			String username, 
			String password,
			String specifier,
			IConfiguration config)
		throws CMException {
		// The URL is filled from the advanced template with specifier alone; host/port and service
		// name are still passed on.
		super(
				true, 
				connectionPool,
				driverClass,
				CMStringHelper.formatString(DEFAULT_CONNECTION_ADVANCED_URL, new String[] { specifier }),
				"oracle",
				username,
				password,
				hostPort,
				serviceName,
				null, 
				config); 
		if (config != null) {
			oracleBlobChunkSize = config.getInt("Database.MaxBlobChunkSize", -1);
		}
	}	

	public DBOracleDatabase(
			IConnectionPool connectionPool, 
			String driverClass,
			String connectionUrl,
			String hostPort,
			String serviceName,
			String serverSPN,
			Properties kerberosTDSProperties,
			IConfiguration config)
		throws CMException {
		
		// Passes a null username and password, and hands kerberosTDSProperties to the superclass
		// instead.
		super(
				true, 
				connectionPool,
				driverClass,
				CMStringHelper.formatString(DEFAULT_CONNECTION_KERBEROS_URL, new String[] { serverSPN }),
				"oracle",
				null,
				null,
				hostPort,
				serviceName,
				kerberosTDSProperties, 
				config); 
		if (config != null) {
			oracleBlobChunkSize = config.getInt("Database.MaxBlobChunkSize", -1);
		}		
	}
	

	//
	// access type
	//

	@Override
	public int getDatabaseType() {
		return 2;
	}
	
	@Override
	public int getMaxBlobChunkSize() {
		// Any configured value except -1 is returned as is.
		if (oracleBlobChunkSize != -1)
		{
			return oracleBlobChunkSize;
		}
		
		// Otherwise the driver version decides: 10.1 gives 2000, while 10.2 or 11.0 gives 1000000.
		if(getDriverMajorVersion() > 10 || (getDriverMajorVersion() == 10 && getDriverMinorVersion() >= 2)){
		    // Oracle jdbc drivers 10g Release 2 and 11g Release 1 support up to 1000000 in setBinaryStream.
			return MAX_BLOB_CHUNK_SIZE_BIG;
		} else {
			return MAX_BLOB_CHUNK_SIZE_SMALL;
		}
	}
	
	@Override
	public ISQLDatabaseCalls getDatabaseCalls()
	{
		if(databaseCalls == null){
			databaseCalls = new DBOracleDatabaseCalls(m_jdbcLevel, getDatabaseType());
		}
		return databaseCalls;
	}
	
	 /* (non-Javadoc)
	 * @see com.norbevia.mobile.database.DBSqlDatabase#getUserTableNames(java.sql.Connection)
	 */
	@Override
	public String[] getUserTableNames(Connection connection) throws SQLException {
		ISQLDatabaseCalls calls = getDatabaseCalls();
		return calls.getUserTableNames(connection);
	}

	private String[] getDropableTables(Connection connection) throws SQLException
	{
		// Lists the user's tables that no referential constraint in the user's schema points to.
		// Each of them can therefore be dropped without a foreign-key error.
		final String sql =
			"SELECT DISTINCT TABLE_NAME FROM USER_TABLES " +
			"WHERE TABLE_NAME NOT IN ( " +
			"  SELECT dest.table_name as dest_table_name " +
			"  FROM all_constraints src " +
			"  JOIN all_constraints dest " +
			"    ON src.owner = dest.owner " +
			"    AND src.r_constraint_name = dest.constraint_name " +
			"  WHERE src.constraint_type = 'R' " +
			"    AND dest.owner = USER " +
			") ";

		ISQLDatabaseCalls calls = getDatabaseCalls();
		return calls.executeQueryToStringArray(connection, sql);
	}
	
	private void dropTable(Connection connection, String tableName)
			throws SQLException {
		try {
			String sql = "DROP TABLE " + tableName;
			PreparedStatement stmt = connection.prepareStatement(sql);
			try {
				stmt.executeUpdate();
			} finally { 
				stmt.close();
			}
		} catch (SQLException ex) {
			// Wraps the failure with the table name and keeps the driver exception as the cause.
			throw new SQLException("Unable to drop table " + tableName, ex);
		}
	}
	
	// This implementation will drop tables that are not referenced by any
	// foreign key and repeat until all are dropped.
	private void dropTables(Connection connection) throws SQLException
	{
		String[] tables;
		// Each pass drops the currently unreferenced tables and queries again. For example, with A
		// referencing B, pass one drops A, pass two drops B, and pass three finds none and stops.
		// Tables still referenced when a pass finds nothing, such as one that references itself,
		// stay in place.
		do
		{
			tables = getDropableTables(connection);
			for(String table : tables)
			{
				dropTable(connection, table);
			}
		}
		while(tables.length > 0);
	}
	
	@Override
	public void clean(Connection connection) throws SQLException {
		// in order to clean oracle, we need to drop all tables
		dropTables(connection);
		// Runs after dropTables, so DatabaseCleaner works on whatever remains.
		DatabaseCleaner cleaner = new DatabaseCleaner(getDatabaseCalls());
		cleaner.clean(connection);
	}
}
