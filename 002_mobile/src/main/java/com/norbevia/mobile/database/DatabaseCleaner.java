/*
 * Drops every table that the injected calls object reports as a user table. It issues one DROP
 * TABLE statement per name, all on the connection the caller passes in.
 */
package com.norbevia.mobile.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * This class cleans the storage database by removing all tables in it.
 * 
 */
class DatabaseCleaner {

	private final ISQLDatabaseCalls calls;

	public DatabaseCleaner(ISQLDatabaseCalls calls) {
		this.calls = calls;
	}

	private void dropTable(Connection connection, String tableName) throws SQLException {
		String sql = "DROP TABLE " + tableName;
		PreparedStatement stmt = connection.prepareStatement(sql);
		stmt.executeUpdate();
	}

	public void clean(Connection connection) throws SQLException {
		String[] tables = this.calls.getUserTableNames(connection);
		// If any drop throws, the loop stops there, the remaining tables stay in place, and the
		// SQLException reaches the caller.
		for (String table : tables) {
			dropTable(connection, table);
		}
	}
}
