/*
 * SQL Server database setup. It fills a connection URL template from host/port and database name,
 * then works out the server generation once from the product name and maps it to a numeric
 * databaseType. That type, with the JDBC level, builds the cached DBSqlServerDatabaseCalls that
 * all queries go through. clean drops every user table in dependency order and then hands the
 * remaining objects to DatabaseCleaner.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.vm.VM;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

public class DBSqlServerDatabase extends DBSqlDatabase {

	private static final Class CLASS = DBSqlServerDatabase.class;

	public static final String DEFAULT_DRIVER_CLASS = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	
	/**
	 * {1} and {2} are the slots the constructor fills from hostPort and databaseName; the other
	 * URL constants append options to this template.
	 */
	public static final String DEFAULT_CONNECTION_URL = "jdbc:sqlserver://{1};databaseName={2}";
	public static final String DEFAULT_TRUSTED_CONNECTION_URL = DEFAULT_CONNECTION_URL + ";integratedSecurity=true";

	public static final String CONNECTION_OPTION_SSL = ";encrypt=true;trustServerCertificate=false";

	public static final String DEFAULT_VAULTUS_2000_DRIVER_CLASS = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
	public static final String DEFAULT_VAULTUS_2000_CONNECTION_URL = "jdbc:microsoft:sqlserver://{1};databaseName={2}";

	public static final String DEFAULT_VAULTUS_2005_DRIVER_CLASS = DEFAULT_DRIVER_CLASS;
	public static final String DEFAULT_VAULTUS_2005_CONNECTION_URL = DEFAULT_CONNECTION_URL + ";selectMethod=cursor";

	// 0 means not yet determined
	private int databaseType = 0;
	
	public DBSqlServerDatabase(
	    IConnectionPool connectionPool,
	    String driverClass,
		String connectionUrl,
		String hostPort,
		String databaseName,
		String username,
		String password,
		Properties props,
		IConfiguration config) throws CMException {
			
		super(
		    true,
	        connectionPool,
	        driverClass,
			CMStringHelper.formatString(connectionUrl, new String[] { hostPort, databaseName }),
			"sqlserver",
			username,
			password,
	        hostPort,
	        databaseName,
	        props,
	        config);		
	}
	
	public byte[] getBlobBytes(ResultSet rs, int column) throws SQLException {
		return rs.getBytes(column);	
	}
	
	/**
	 * Patterns are tried from oldest to newest and the first match wins, so a name containing both
	 * "8." and "2014" maps to 1. An unrecognized name maps to 12. If reading the name throws, the
	 * field stays 0 and detection is retried on the next call.
	 */
	public int getDatabaseType() {
		if(this.databaseType == 0) {
			try {
				String databaseProductName = getDatabaseProductName();
				if( (databaseProductName.indexOf("8.") != -1) || (databaseProductName.indexOf("2000") != -1) ) {
					VM.log(CLASS, 1, "using SQL Server 2000 semantics");
					this.databaseType = 1;
				} else if( (databaseProductName.indexOf("9.") != -1) || (databaseProductName.indexOf("2005") != -1) ) {
					VM.log(CLASS, 1, "using SQL Server 2005 semantics");
					this.databaseType = 7;
				} else if( (databaseProductName.indexOf("10.") != -1) || (databaseProductName.indexOf("2008") != -1) ) {
					VM.log(CLASS, 1, "using SQL Server 2008 semantics");
					this.databaseType = 9;
				} else if( (databaseProductName.indexOf("11.") != -1) || (databaseProductName.indexOf("2012") != -1) ) {
					VM.log(CLASS, 1, "using SQL Server 2012 semantics");
					this.databaseType = 11;
				} else if( (databaseProductName.indexOf("12.") != -1) || (databaseProductName.indexOf("2014") != -1) ) {
					VM.log(CLASS, 1, "using SQL Server 2014 semantics");
					this.databaseType = 12;
				} else {
					VM.log(CLASS, 2, "unrecognized SQL Server version: " + databaseProductName);
					VM.log(CLASS, 2, "assuming SQL Server 2014 semantics");
					this.databaseType = 12;
				}
			} catch (Exception ex) {
				VM.log(CLASS, 3, "unable to determine SQL Server version", ex);
			}
		}
		return databaseType;
	}


	/**
	 * Built on first use from m_jdbcLevel and the detected type, then reused. A type of 0, from
	 * failed detection, is passed through as it stands.
	 */
	public ISQLDatabaseCalls getDatabaseCalls() {
		if(databaseCalls == null)
			databaseCalls = new DBSqlServerDatabaseCalls(m_jdbcLevel, getDatabaseType());
		return databaseCalls;
	}
	
	public String[] getUserTableNames(Connection connection) throws SQLException {
		ISQLDatabaseCalls calls = getDatabaseCalls();
		return calls.getUserTableNames(connection);
	}

	/**
	 * Returns schema-qualified names of base tables that no foreign key references, so dropping
	 * them cannot break a constraint.
	 */
	private String[] getDropableTables(Connection connection) throws SQLException {
		//collect table names in the connection, excluding foreign key referenced tables
		String sql = 
				"select DISTINCT TABLE_SCHEMA + '.' + TABLE_NAME AS NAME from information_schema.tables " +
				"WHERE " +
				"   table_type = 'BASE TABLE' AND" +
				"   TABLE_NAME NOT IN" +
				"    (" +
				"      SELECT TABLE_NAME " +
				"      from information_schema.tables, sys.foreign_keys " +
				"      WHERE " +
				"        referenced_object_id = OBJECT_ID(TABLE_SCHEMA + '.' + TABLE_NAME)" +
				"\t  )" +
				"  ORDER BY NAME"; 
		ISQLDatabaseCalls calls = getDatabaseCalls();
		return calls.executeQueryToStringArray(connection, sql);
	}
	
	private void dropTable(Connection connection, String tableName) throws SQLException {
		// The name is put into the SQL as it stands, schema and table joined by a dot.
		String sql = "DROP TABLE " + tableName;
		PreparedStatement stmt = connection.prepareStatement(sql);
		stmt.executeUpdate();
		stmt.close();
	}
	
	/**
	 * Each pass drops the tables that are currently unreferenced, which can free the tables they
	 * pointed to. The loop ends only when a pass finds none, so tables that reference themselves
	 * or form a cycle stay for DatabaseCleaner.
	 */
	private void dropTables(Connection connection) throws SQLException {
		String[] tables;
		//as tables are dropped, might be able to drop more, although not guaranteed
		while (true) {
			tables = getDropableTables(connection);
			for (String table : tables)
				dropTable(connection, table);
			if (tables.length>0)
				continue;
			break;
		}
	}
	
	/**
	 * Tables are dropped first so that DatabaseCleaner sees only the objects still left.
	 */
	public void clean(Connection connection) throws SQLException {
		dropTables(connection);
		//then clean the remaining database objects
		DatabaseCleaner cleaner = new DatabaseCleaner(getDatabaseCalls());
		cleaner.clean(connection);
	}
	
}
