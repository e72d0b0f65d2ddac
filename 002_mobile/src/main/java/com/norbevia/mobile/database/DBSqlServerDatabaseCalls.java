/*
 * SQL Server variant of the shared call helper. It reads a new row's identity by appending
 * scope_identity() to the same statement, and lists base tables as schema.table from
 * information_schema.
 */
package com.norbevia.mobile.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBSqlServerDatabaseCalls extends DBSqlDatabaseCalls {

	private static final Class CLASS = DBSqlServerDatabaseCalls.class;

	public DBSqlServerDatabaseCalls(int jdbcV, int dbType) {
		super(jdbcV, dbType);
	}

	protected ResultSet executeUpdateCommand(Connection connection, PreparedStatement statement, IPreparedStatementParameterizer pmsp, String sql, String keyTable, String keyField) throws Exception {
		// The insert and the select run as one batch, so scope_identity() returns the identity
		// created by this insert. keyTable and keyField are not used.
		sql = sql + " select scope_identity()";
		statement = connection.prepareStatement(sql);
		pmsp.parameterize(statement);
		return statement.executeQuery();
	}

	public String[] getUserTableNames(Connection connection) throws SQLException {
		String sql = "select table_schema + '.' + table_name from information_schema.tables where    table_type = 'BASE TABLE' ";
		return executeQueryToStringArray(connection, sql);
	}
	
}
