package com.norbevia.mobile.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.configuration.HashtableConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Stores resources through the resource manager on an in-memory embedded Derby database.
 */
class ResourceManagerTest {

	private DBDerbyDatabase database;

	@BeforeEach
	void createDatabase() throws Exception {
		database = new DBDerbyDatabase(new DBConnectionPool(3, 5), "memory:resourcemanagertest", true);
		Connection connection = database.getConnection();
		try {
			try (PreparedStatement st = connection.prepareStatement("CREATE TABLE MOB_RESOURCES (RESOURCE_ID INTEGER NOT NULL GENERATED ALWAYS AS IDENTITY PRIMARY KEY,"
					+ " RENDER_ID INTEGER, PATH VARCHAR(4000), HASH VARCHAR(255), FORMAT INTEGER, HEIGHT INTEGER, WIDTH INTEGER,"
					+ " BLOB_ID INTEGER, OBJECT_INDEX INTEGER, PAGE_INDEX INTEGER, DOWNLOAD_URL VARCHAR(4000))")) {
				st.execute();
			}
			try (PreparedStatement st = connection.prepareStatement(
					"CREATE TABLE MOB_BLOBS (USER_ID INTEGER, HASH VARCHAR(255), SEQUENCE INTEGER NOT NULL, BLOB_VALUE BLOB, TOTAL_BLOB_SIZE INTEGER)")) {
				st.execute();
			}
		} finally {
			database.quietlyReleaseConnection(connection);
		}
	}

	@AfterEach
	void dropDatabase() {
		database.dispose();
		try {
			DriverManager.getConnection("jdbc:derby:memory:resourcemanagertest;drop=true");
		} catch (Exception expected) {
			// Derby reports a successful drop as an exception.
		}
	}

	@Test
	void combinedCommitKeepsTheBlobObjectAndPageIndex() throws Exception {
		Hashtable<String, String> settings = new Hashtable<String, String>();
		settings.put("Reports.CombinedResourceBlobCommit", "true");
		HashtableConfiguration configuration = new HashtableConfiguration(settings);
		ResourceManager resources = new ResourceManager(database, new BlobManager(database, configuration, null), configuration);

		resources.insertResource(7, "p2.db", "hash-p2", new byte[] { 1, 2, 3 }, 1, -1, -1, 4, 5, 2);

		Connection connection = database.getConnection();
		try (PreparedStatement st = connection.prepareStatement("SELECT BLOB_ID, OBJECT_INDEX, PAGE_INDEX FROM MOB_RESOURCES WHERE HASH = 'hash-p2'");
				ResultSet rs = st.executeQuery()) {
			assertTrue(rs.next());
			assertEquals(4, rs.getInt(1));
			assertEquals(5, rs.getInt(2));
			assertEquals(2, rs.getInt(3));
		} finally {
			database.quietlyReleaseConnection(connection);
		}
	}
}
