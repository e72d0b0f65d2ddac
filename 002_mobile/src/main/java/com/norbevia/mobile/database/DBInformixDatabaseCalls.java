/*
 * Informix-specific queries for reading the schema version row and listing user tables. Once the
 * statement exists, any SQLException during the version lookup ends in a logged warning and a 0.0
 * version instead of reaching the caller.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.vm.VM;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

@SuppressWarnings("nls")
public class DBInformixDatabaseCalls extends DBSqlDatabaseCalls {

    private final static Class CLASS = DBInformixDatabaseCalls.class;

    public DBInformixDatabaseCalls(int jdbcLvl, int dbType)
    {
        super(jdbcLvl, dbType);
    }

    @Override
	public SchemaVersion getSchemaVersion(String username, Connection connection) throws SQLException{
		// username is ignored for Informix
    	return getSchemaVersion(connection);
    }
    
    @Override
	public SchemaVersion getSchemaVersion(Connection connection)
			throws SQLException {
		Statement statement = null;
		ResultSet resultSet = null;
		// Stays 0.0 when the table has no rows or cannot be queried.
		SchemaVersion schemaVersion = new SchemaVersion(0, 0);

		statement = connection.createStatement();
		try {
			resultSet = statement.executeQuery("select * from MOB_SCHEMA_VERSION");
			if (resultSet.next()) {
				int major = resultSet.getInt(1);
				int minor = resultSet.getInt(2);
				String subminor;
				try {
					// A missing or unreadable third column falls back to the subminor value "NEW".
					subminor = resultSet.getString(3);
				}
				catch (Exception ex) {
					subminor = "NEW";
				}
				schemaVersion = new SchemaVersion(major, minor, subminor);
			}
		
			boolean secondRow = false;
			try {
				secondRow = resultSet.next();
			}
			catch (Exception ex) {
				//This means the next row is beyond the end of the result set,
				//which is what we expect for a normal database
			}
	
			// The catch below catches this exception, so more than one row also ends in the 0.0
			// version.
			if (secondRow) {
				throw new SQLException("ERROR!  SELECT * FROM MOB_SCHEMA_VERSION"
						+ " table returned more than 1 row.  Aborting...");
			}
		} catch (SQLException se) {
			VM.log(CLASS, 2,
					"Informix was unable to get schema version. Will assume clean database. SQL state '"
							+ se.getSQLState() + "', '" + se.getMessage() + "'");
			return schemaVersion; // return empty schema version meaning clean database, lets continue
		} finally {
			super.quietlyCloseResultSet(resultSet); 
			super.quietlyCloseStatement(statement);
		}

		return schemaVersion;
	}

	@Override
	public String[] getUserTableNames(Connection connection) throws SQLException {
		// Returns owner.tabname for rows with tabtype 'T' and tabid above 99.
		final String sql = "SELECT owner || '.' || tabname FROM systables WHERE "
				+ "   tabid > 99 AND "
				+ "   tabtype = 'T'";

		return executeQueryToStringArray(connection, sql);
	}
	

}
