/*
 * Connects the application to DB2 through a connection pool, building the URL from a
 * caller-supplied template. Each constructor hands the formatted URL to DBSqlDatabase and then
 * calls init. init borrows one pooled connection, reads the product name and, for a z/OS-style
 * server, switches the schema directory and sets bDB2zOS. That flag is fixed into the
 * DBDB2DatabaseCalls instance that getDatabaseCalls creates once and caches, so init has to finish
 * before the first getDatabaseCalls call.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.vm.VM;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Manages an application's connections to a DB2 home/README database
 */
@SuppressWarnings("nls")
public class DBDB2Database extends DBSqlDatabase
{
	private final static Class<DBSqlDatabase> CLASS = DBSqlDatabase.class;

	public final static String DEFAULT_DRIVER_CLASS = "com.ibm.db2.jcc.DB2Driver";
	public final static String DEFAULT_CONNECTION_URL_TYPE2 = "jdbc:db2:{1}:" +
                                           "retrieveMessagesFromServerOnGetMessage=true;" + 
                                           "fullyMaterializeLobData=true;";  //For Type-II jdbc connections
	public final static String DEFAULT_CONNECTION_URL_TYPE4 = "jdbc:db2://{1}/{2}:" +
               								"retrieveMessagesFromServerOnGetMessage=true;" +
               								"fullyMaterializeLobData=true;";  //For Type-IV jdbc connections
	
	public final static String CONNECTION_OPTION_SSL = "sslConnection=true;";
	
	/**
	 * Set only by init, and stays false unless the product name matched.
	 */
	private boolean bDB2zOS;
	
	public DBDB2Database(
		IConnectionPool connectionPool,
		String driverClass,
		String connectionUrl,
		String databaseName,
		String username,
		String password)
			throws CMException
	{
		// The single-name form passes "(local)" in the host/port slot, since only the database
		// name goes into its URL.
		super(
			true,
			connectionPool,
			driverClass,
			CMStringHelper.formatString(connectionUrl, new String[] { databaseName }),
			"db2",
			username,
			password,
			"(local)",
			databaseName,
			null,
			null);
		// Runs after super so the pool is available. It opens a real connection, so construction
		// fails with CMException when the database can't be reached.
		init();
	}
	
	public DBDB2Database(
		IConnectionPool connectionPool,
		String driverClass,
		String connectionUrl,
		String hostPort,
		String databaseName,
		String username,
		String password,
		IConfiguration config)
			throws CMException
	{
		super(
			true,
			connectionPool,
			driverClass,
			CMStringHelper.formatString(connectionUrl, new String[] { hostPort, databaseName }),
			"db2",
			username,
			password, 
			hostPort,
			databaseName, 
			null,
			config);
		init();
		
	}
	
	// Detects DB2 for z/OS and switches the schema directory accordingly.
	private void init() throws CMException{
	
		Connection con;
		try
		{
			con = getConnectionPool().getConnection();
		}
		catch (Exception ex)
		{
			String details = "Failed to get a DB2 connection from the connection pool.";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1147, details, ex);
		}
		String dbProdName;
		try
		{
			DatabaseMetaData dbInfo = con.getMetaData();
			dbProdName = dbInfo.getDatabaseProductName();
		}
		catch (SQLException ex)
		{
			String details = "Failed to get database product name.";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1120, details, ex);
		}
		finally
		{
			// Released in finally so the borrowed connection goes back to the pool whether or not
			// the metadata call fails.
			quietlyReleaseConnection(con);
		}
		
		// Matching ignores case: a name containing "z/os" or equal to "DB2" counts as z/OS, so
		// "DB2" matches while "DB2/AIX64" does not.
		if ((dbProdName != null) && 
			((dbProdName.toLowerCase().contains("z/os")) ||
			 (dbProdName.equalsIgnoreCase("DB2"))))
		{
			setSchemaDirectory("db2zOS");
			bDB2zOS = true;
		}
		
	}

	public boolean isDB2zOS(){
		return bDB2zOS;
	}
	
	//
	// access type
	//

	@Override
	public int getDatabaseType()
	{
		return 3;
	}

	//
	// special methods to handle blobs for a given database on update/insert operations
	//
	
	@Override
	public byte[] getBlobBytes(ResultSet rs, int colIndex) throws SQLException
	{
		// Reads the whole column into memory in one call; per JDBC, a SQL NULL yields null.
		byte[] tmpBlob = rs.getBytes(colIndex);
		return tmpBlob;
	}
	
	@Override
	public void setBlobSpecial(PreparedStatement statement, int paramIndex, byte[] blobArray, int offset, int length, StringBuilder log)
	throws SQLException
	{
		if(blobArray != null){
			// When the slice isn't the whole array, only that slice is copied. For example, offset
			// 2 and length 3 on a 10-byte array give a new 3-byte array holding bytes 2 to 4. A
			// slice past the array's end makes arraycopy throw.
			if(!(offset == 0 && length == blobArray.length)){
				//Make the array the correct length.
				byte[] temp = new byte[length];
				System.arraycopy(blobArray, offset, temp, 0, length);
				blobArray = temp;
			}
		}
		// A null array reaches setBytes unchanged, and the log then reports length 0.
		statement.setBytes(paramIndex, blobArray);
		if(log!=null){
			log.append("setBlobSpecial paramIndex:").append(paramIndex).append(" blobArray.length:").append(blobArray == null ? 0 : blobArray.length).append("\n");
		}
	}

	@Override
	public ISQLDatabaseCalls getDatabaseCalls()
	{
		// Created on first use and cached, so every later call sees the z/OS flag as it stood at
		// that moment.
		if(databaseCalls == null){
			databaseCalls = new DBDB2DatabaseCalls(m_jdbcLevel, getDatabaseType(), isDB2zOS());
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

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.database.DBSqlDatabase#clean(java.sql.Connection)
	 */
	@Override
	public void clean(Connection connection) throws SQLException {
		DatabaseCleaner cleaner = new DatabaseCleaner(getDatabaseCalls());
		cleaner.clean(connection);
	}
}
