package com.norbevia.mobile.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Derby variant, shared by the embedded (type 6) and the networked (type 8) database: user tables
 * come from Derby's system tables, and a new key is read with IDENTITY_VAL_LOCAL().
 */
@SuppressWarnings("nls")
public class DBDerbyDatabaseCalls extends DBSqlDatabaseCalls {

	private static final Class CLASS = DBDerbyDatabaseCalls.class;

	public DBDerbyDatabaseCalls(int jdbcLvl, int dbType) {
		super(jdbcLvl, dbType);
	}

	@Override
	protected ResultSet executeUpdateCommand(Connection connection, PreparedStatement statement, IPreparedStatementParameterizer pmsp, String sql, String keyTable, String keyField)
		throws Exception {

		// The statement passed in is not used here and is replaced.
		statement = connection.prepareStatement(sql);
		try {
			pmsp.parameterize(statement);
			statement.execute();
		} finally {
			// The insert statement is closed even when execute fails, so it never stays open.
			statement.close();
		}
		statement = null;
		// IDENTITY_VAL_LOCAL() gives the identity value of the last single-row insert on this
		// connection, so keyTable and keyField are not used.
		statement = connection.prepareStatement("VALUES IDENTITY_VAL_LOCAL()");
		// This statement stays open after return. Closing the ResultSet alone does not close it,
		// but getStatement() reaches it.
		return statement.executeQuery();
	}

	@Override
	public String[] getUserTableNames(Connection connection) throws SQLException {
		// Schema-qualified names of ordinary tables ('T'); system tables are type 'S', views 'V'.
		final String sql = "SELECT s.SCHEMANAME || '.' || t.TABLENAME FROM SYS.SYSTABLES t"
				+ " JOIN SYS.SYSSCHEMAS s ON t.SCHEMAID = s.SCHEMAID"
				+ " WHERE t.TABLETYPE = 'T'";
		return executeQueryToStringArray(connection, sql);
	}
}
