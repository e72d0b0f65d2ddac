package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Manages an application's connections to a Derby home/README database
 */
@SuppressWarnings("nls")
public class DBDerbyDatabase extends DBSqlDatabase
{
	public final static String DEFAULT_DRIVER_CLASS = "org.apache.derby.jdbc.EmbeddedDriver";
	public final static String DEFAULT_CONNECTION_URL = "jdbc:derby://{1}/{2}";
	private String m_directory;

	public DBDerbyDatabase(IConnectionPool connectionPool, String directory, boolean create)
		throws CMException
	{
		// The embedded URL is the directory itself; with create set, ";create=true" is appended,
		// so a missing database is created on first connect.
		super(
			false,
			connectionPool,
			DEFAULT_DRIVER_CLASS,
			"jdbc:derby:" + directory + (create ? ";create=true" : ""),
			"derby",
			null,
			null,
			null,
			null,
			null, 
			null);
		m_directory = directory;
	}

	// dispose of all connections and (attempt to) close the embedded database
	@Override
	public void dispose()
	{
		super.dispose();

		try
		{
			// The shutdown URL must name the same directory as the connect URL, so only this
			// database is shut down, not the whole engine.
			DriverManager.getConnection("jdbc:derby:" + m_directory + ";shutdown=true");
		}
		catch (Exception ex) {
			// This exception is expected from a shutdown command.
		}
	}

	//
	// access type
	//
	@Override
	public int getDatabaseType()
	{
		return 6;
	}

	//
	// accessor for the directory path
	//
	public String getDirectory()
	{
		return m_directory;
	}

	@Override
	public ISQLDatabaseCalls getDatabaseCalls()
	{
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
