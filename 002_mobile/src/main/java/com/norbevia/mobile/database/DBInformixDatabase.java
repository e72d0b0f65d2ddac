/*
 * Connects to Informix and prepares each new connection before it is handed out. createConnection
 * lets the superclass open the connection. connectionSetup then keeps cursors open across commits,
 * sets read-committed isolation and issues SET LOCK MODE TO WAIT. The wait comes from
 * INFORMIX_LOCK_MODE_WAIT_SECONDS, read once in the constructor, with 240 as the default. Blob
 * columns travel as byte arrays, and table listing and cleaning go through a cached
 * DBInformixDatabaseCalls instance.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.configuration.IConfiguration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Manages an application's connections to an Informix home/README database
 */
@SuppressWarnings("nls")
public class DBInformixDatabase extends DBSqlDatabase {
	private static final Class<DBSqlDatabase> CLASS = DBSqlDatabase.class;

	public final static String DEFAULT_DRIVER_CLASS = "com.ibm.db2.jcc.DB2Driver";
	public final static String DEFAULT_CONNECTION_URL = "jdbc:ids://{1}/{2}:" +
                                    "retrieveMessagesFromServerOnGetMessage=true;" + 
                                    "fullyMaterializeLobData=true;";  //For Type-II and Type-IV jdbc connections
	
	public final static String CONNECTION_OPTION_SSL = "sslConnection=true;";
	
	public static final String PARAM_LOCK_MODE_WAIT_SECONDS = "INFORMIX_LOCK_MODE_WAIT_SECONDS";
	public static final int DEFAULT_LOCK_MODE_WAIT_SECONDS = 240;
	
	/**
	 * Seconds a statement waits for a lock before failing; fixed once construction ends.
	 */
	final int lockModeWaitSeconds;
	public DBInformixDatabase(IConnectionPool connectionPool,
		String driverClass,
		String connectionUrl,
		String hostPort,
		String databaseName,
		String username,
		String password,
		IConfiguration config) throws CMException
	{
		super(
			true,
			connectionPool,
			driverClass,
			CMStringHelper.formatString(connectionUrl, new String[] { hostPort, databaseName }),
			"informix",
			username,
			password,
			hostPort,
			databaseName,
			null, 
			config);
		lockModeWaitSeconds = getLockModeWaitSeconds(config);
	}

	/**
	 * Determines wait seconds for lock acquisition. The strategy used is as follows
	 * - Use value from configuration if available.
	 * - Return default if configuration is not available.
	 */
	private int getLockModeWaitSeconds(IConfiguration config)
	{
		// Without a configuration the default of 240 applies; with one, 240 is still passed as
		// getInt's default.
		int result = DEFAULT_LOCK_MODE_WAIT_SECONDS;
		if (config != null)
		{
			result = config.getInt(PARAM_LOCK_MODE_WAIT_SECONDS, DEFAULT_LOCK_MODE_WAIT_SECONDS);
		}
		return result;
	}

	// 
	// access type
	//

	@Override
	public int getDatabaseType()
	{
		return 10;
	}

	//
	// special methods to handle blobs for a given database.
	//
	@Override
	public byte[] getBlobBytes(ResultSet rs, int colIndex) throws SQLException {
		byte[] tmpBlob = rs.getBytes(colIndex);
		return tmpBlob;
	}

	@Override
	public void setBlobSpecial(PreparedStatement statement, int paramIndex,
			byte[] blobArray, int offset, int length, StringBuilder log)
			throws SQLException {
		if (blobArray != null) {
			// Same slicing as for DB2: anything other than the whole array is copied into a new
			// array of exactly length bytes before binding.
			if (!(offset == 0 && length == blobArray.length)) {
				// Make the array the correct length.
				byte[] temp = new byte[length];
				System.arraycopy(blobArray, offset, temp, 0, length);
				blobArray = temp;
			}
		}
		statement.setBytes(paramIndex, blobArray);
	}

	@Override
	public Connection createConnection() throws SQLException {
		// Every connection the superclass creates passes through connectionSetup before it is
		// returned, so a setup failure surfaces as SQLException from createConnection.
		Connection connection = super.createConnection();
		connectionSetup(connection);		
		return connection;
	}

	protected void connectionSetup(Connection connection) throws SQLException {
		// Set up the JDBC connection.
		connection.setHoldability(ResultSet.HOLD_CURSORS_OVER_COMMIT);
		connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
		
		Statement connectionSetupStmt = null;
		try {
			connectionSetupStmt = connection.createStatement();
			// The timeout is joined into the SQL text, so 240 gives "SET LOCK MODE TO WAIT 240".
			connectionSetupStmt.execute("SET LOCK MODE TO WAIT " + lockModeWaitSeconds);
		}
		finally {
			// Closing in finally frees the statement even if the SET fails. Errors from close are
			// swallowed so they cannot replace the original exception.
			if (connectionSetupStmt != null)
			{
				try {
					connectionSetupStmt.close();
				}
				catch (Throwable e) {
					// Ignore: nothing we can do if close() fails.
				}
			}
		}
	}

    @Override
    public ISQLDatabaseCalls getDatabaseCalls()
    {
        if(databaseCalls == null){
            databaseCalls = new DBInformixDatabaseCalls(m_jdbcLevel, getDatabaseType());
        }
        return databaseCalls;
    }

	@Override
	public String[] getUserTableNames(Connection connection)
			throws SQLException {
		ISQLDatabaseCalls calls = getDatabaseCalls();
		return calls.getUserTableNames(connection);
	}

	@Override
	public void clean(Connection connection) throws SQLException {
		DatabaseCleaner cleaner = new DatabaseCleaner(getDatabaseCalls());
		cleaner.clean(connection);
	}
}
