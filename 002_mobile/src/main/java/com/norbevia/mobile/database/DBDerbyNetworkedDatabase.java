/*
 * Connects to a networked Derby server through the client driver, choosing between a URL that
 * embeds credentials and one that does not. Blob columns are read as byte arrays. Table listing
 * and cleaning go through a cached DBDerbyDatabaseCalls instance, the same calls class used for
 * embedded Derby.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.configuration.IConfiguration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Manages an application's connections to a Derby home/README database
 */
@SuppressWarnings("nls")
public class DBDerbyNetworkedDatabase extends DBSqlDatabase
{
	/**
	 * Carries the user and password inside the URL; the constructor picks it only when both are
	 * non-empty.
	 */
	public final static String DEFAULT_CONNECTION_URL_1 = "jdbc:derby://{1}/{2};user={3}; password={4}";
	public final static String DEFAULT_CONNECTION_URL_2 = "jdbc:derby://{1}/{2}";
	public final static String DEFAULT_DRIVER_CLASS = "org.apache.derby.jdbc.ClientDriver";

	public DBDerbyNetworkedDatabase(
		IConnectionPool connectionPool,
		String hostport,
		String databaseName,
		String username,
		String password, 
		IConfiguration config)
			throws CMException
	{
		// A null or empty username or password selects the credential-free URL. For example, user
		// "app" with an empty password still gets DEFAULT_CONNECTION_URL_2.
		super(
				false,
				connectionPool,
				DEFAULT_DRIVER_CLASS,
				((username == null) || (username.length() == 0) || (password == null) || (password.length() == 0)) ? 
				CMStringHelper.formatString(DEFAULT_CONNECTION_URL_2, new String[] { hostport, databaseName }) : 
				CMStringHelper.formatString(DEFAULT_CONNECTION_URL_1, new String[] { hostport, databaseName, username, password }), 
				"derby",
				username,
				password,
				hostport,
				databaseName,
				null,
				config);
	}

	@Override
	public int getDatabaseType()
	{
		return 8;
	}

	@Override
	public byte[] getBlobBytes(ResultSet rs, int colIndex) throws SQLException
	{
		// Reads the whole column into memory at once.
		return rs.getBytes(colIndex);
	}

	@Override
	public ISQLDatabaseCalls getDatabaseCalls()
	{
		// Built once and reused, and receives 8 from getDatabaseType as its type.
		if(databaseCalls == null){
			databaseCalls = new DBDerbyDatabaseCalls(m_jdbcLevel, getDatabaseType());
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
