package com.norbevia.mobile.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the Derby calls on an in-memory embedded Derby database.
 */
class DBDerbyDatabaseCallsTest {

	private static final String URL = "jdbc:derby:memory:derbycallstest";

	private Connection connection;

	@BeforeEach
	void createDatabase() throws SQLException {
		connection = DriverManager.getConnection(URL + ";create=true");
		try (PreparedStatement st = connection.prepareStatement(
				"CREATE TABLE MOB_ITEM (ID INTEGER GENERATED ALWAYS AS IDENTITY, NAME VARCHAR(40))")) {
			st.execute();
		}
		try (PreparedStatement st = connection.prepareStatement("CREATE VIEW MOB_ITEM_VIEW AS SELECT NAME FROM MOB_ITEM")) {
			st.execute();
		}
	}

	@AfterEach
	void dropDatabase() throws SQLException {
		connection.close();
		try {
			DriverManager.getConnection(URL + ";drop=true");
		} catch (SQLException expected) {
			// Derby reports a successful drop as an exception.
		}
	}

	@Test
	void listsOnlyUserTablesAndTheCleanerDropsThem() throws Exception {
		DBDerbyDatabaseCalls calls = new DBDerbyDatabaseCalls(3, 6);

		List<String> tables = Arrays.asList(calls.getUserTableNames(connection));
		assertEquals(Arrays.asList("APP.MOB_ITEM"), tables);

		try (PreparedStatement st = connection.prepareStatement("DROP VIEW MOB_ITEM_VIEW")) {
			st.execute();
		}
		new DatabaseCleaner(calls).clean(connection);
		assertEquals(0, calls.getUserTableNames(connection).length);
	}

	@Test
	void readsTheIdentityKeyBelowJdbc3() throws Exception {
		// JDBC level 2 takes the path without generated keys.
		DBDerbyDatabaseCalls calls = new DBDerbyDatabaseCalls(2, 8);

		int first = calls.executeUpdate(connection, "INSERT INTO MOB_ITEM (NAME) VALUES (?)", name("a"), "MOB_ITEM", "ID");
		int second = calls.executeUpdate(connection, "INSERT INTO MOB_ITEM (NAME) VALUES (?)", name("b"), "MOB_ITEM", "ID");

		assertTrue(first > 0);
		assertEquals(first + 1, second);
	}

	private static IPreparedStatementParameterizer name(final String value) {
		return new DefaultPreparedStatementParameterizer() {
			public boolean parameterize(PreparedStatement pstmt) throws Exception {
				pstmt.setString(1, value);
				return true;
			}
		};
	}
}
