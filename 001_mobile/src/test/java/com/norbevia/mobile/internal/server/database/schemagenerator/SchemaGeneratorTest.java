/*
 * Runs SchemaGenerator.main with a temporary folder as its only argument and checks the script
 * tree it writes there.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class SchemaGeneratorTest {

	@Test
	public void writesEveryStepForEveryDatabaseType(@TempDir Path dir) throws Exception {
		SchemaGenerator.main(new String[] { dir.toString() });

		for (String db : new String[] { "db2", "db2zOS", "derby", "informix", "oracle", "sqlserver" }) {
			// Each of the six database types must get its own subfolder holding exactly seven
			// scripts.
			assertEquals(7, new File(dir.toFile(), db).list().length, db);
		}
		String derby = Files.readString(dir.resolve("derby/upgrade-02-029-to-03-000.sql"));
		// The Derby step from 02-029 to 03-000 must create MOB_RENDERS_BY_GROUP.
		assertTrue(derby.contains("CREATE TABLE MOB_RENDERS_BY_GROUP"), derby);
	}
}
