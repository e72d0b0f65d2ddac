package com.norbevia.mobile.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the database operations on an in-memory embedded Derby database.
 */
class DBSqlDatabaseTest {

	private DBDerbyDatabase database;

	@BeforeEach
	void createDatabase() throws Exception {
		database = new DBDerbyDatabase(new DBConnectionPool(3, 5), "memory:sqldatabasetest", true);
	}

	@AfterEach
	void dropDatabase() {
		database.dispose();
		try {
			DriverManager.getConnection("jdbc:derby:memory:sqldatabasetest;drop=true");
		} catch (Exception expected) {
			// Derby reports a successful drop as an exception.
		}
	}

	@Test
	void scrollableQueryOnALostConnectionIsRunAgainOnAFreshOne() throws Exception {
		// a connection whose link to the server is gone: SQL state class 08
		Connection lost = (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					throw new SQLException("connection lost", "08006");
				});

		ISyncDatabase.SyncResultSet rc = database.createScrollableResultSet(lost, "VALUES 42");
		try {
			assertTrue(rc.resultSet.next());
			assertEquals(42, rc.resultSet.getInt(1));
		} finally {
			rc.resultSet.close();
			rc.statement.close();
		}
	}
}
