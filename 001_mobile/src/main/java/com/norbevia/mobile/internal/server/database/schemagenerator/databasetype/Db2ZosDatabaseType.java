package com.norbevia.mobile.internal.server.database.schemagenerator.databasetype;

import com.norbevia.mobile.internal.server.database.schemagenerator.Column;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes DB2 for z/OS DDL. Tables are placed in a fixed tablespace and get explicit unique
 * indexes.
 */
public class Db2ZosDatabaseType implements DatabaseType {

	/**
	 * This holds the same name as the one hard-coded in createTable's IN clause, so the two must
	 * be changed together.
	 */
	public static final String DEFAULT_COGMOB_TABLESPACE = "COGMOBDB.COGMOBTS";
	
	@Override
	public String getDirectoryName() {
		return "db2zOS";
	}
	
	@Override
	public void comment(PrintWriter writer, String comments) {
		
		writer.print("-- ");
		writer.println(comments);
	}
	
	@Override
	public void alterColumnToInternaltionalCharacters(PrintWriter writer, String tableName, String columnName, int length) {
		// Allow up to 4 bytes per character.
		
		int nbBytes = length * 4;
		// Four bytes per character, so a length of 100 becomes VARCHAR(400).
		String newType = "VARCHAR(" + nbBytes + ")";
		
		writer.print("ALTER TABLE ");
		writer.print(tableName);
		writer.print(" ALTER COLUMN ");
		writer.print(columnName);
		writer.print(" SET DATA TYPE ");
		writer.println(newType);
		writer.println("/");
	}	

	/**
	 * This is not part of DatabaseType, so callers must hold the concrete type to use it. The
	 * lockSize argument is written without any check.
	 */
	public void alterTablespaceLocksize(PrintWriter writer, String tablespaceName, String lockSize) {
		
		writer.print("ALTER TABLESPACE ");
		writer.print(tablespaceName);
		writer.print(" LOCKSIZE ");
		writer.println(lockSize);
		writer.println("/");		
	}
	
	@Override
	public void createTable(PrintWriter writer, String tableName, List<Column> columns) {
		
		writer.println(String.format("CREATE TABLE %s (", tableName));
		List<Column> compKeys = new ArrayList<Column>();
		
		// Loop through every column defined in that table and output column creation statements
		// into the script.
		for (int i = 0; i < columns.size(); i++) {

			// Print column.
			printColumn(writer, columns.get(i));

			// Print comma if more columns follow. 
			if ((i + 1) < columns.size()) {
				writer.println(",");
			}
			
			// And keep track of composite keys for later.
			if (columns.get(i).isCompositeKey) {
				compKeys.add(columns.get(i));
			}
		}
		
		// Output all foreign keys after the columns have been defined.
		for (int i = 0; i < columns.size(); i++) {
			
			Column col = columns.get(i);
			
			if (col.foreignKeyConstraintName != null) {
				writer.println(",");
				printForeignKey(writer, col);
			}
		}
		
		// If we have composite keys, define a primary key made of all of them.
		if (compKeys.size() > 0) {
			Column col = compKeys.get(0);
			writer.println(",");
			writer.print(String.format("\tCONSTRAINT %s PRIMARY KEY(", col.compositeKeyName));
			for (int cIdx = 0; cIdx < compKeys.size(); cIdx++) {
				if (cIdx > 0) {
					writer.print(", ");
				}
				writer.print(String.format("%s", compKeys.get(cIdx).name));
			}
			writer.println(")");
		}
		
		writer.println();
		// The tablespace and the Unicode CCSID are fixed here and do not come from
		// DEFAULT_COGMOB_TABLESPACE.
		writer.println(") IN COGMOBDB.COGMOBTS CCSID UNICODE");
		writer.println("/");
		
		// Create a PK_(tablename) unique index for every primary key column.
		for (int i = 0; i < columns.size(); i++) {
			
			Column col = columns.get(i);
			
			if (col.isPrimaryKey) {
				// The index is written after the table statement, because it can only refer to a
				// table that already exists.
				createIndex(writer, tableName, col.name);
			}
		}
		
		// Then create the unique index for the composite key.
		if (compKeys.size() > 0) {

			StringBuilder columnsStr = new StringBuilder();
			for (int cIdx = 0; cIdx < compKeys.size(); cIdx++) {
				if (cIdx > 0) {
					columnsStr.append(", ");
				}
				columnsStr.append(String.format("%s", compKeys.get(cIdx).name));
			}
			
			// The composite key name is also used as the index name, so it must not clash with a
			// PK_ index name.
			createCompositeIndex(writer, tableName, columnsStr.toString(), compKeys.get(0).compositeKeyName);
		}
	}
	
	
	private void createIndex(PrintWriter writer, String tableName, String columnName) {
		
		writer.println(String.format("CREATE UNIQUE INDEX PK_%s ON %s(%s) USING STOGROUP DB0AUSR", tableName, tableName, columnName));
		writer.println("/");
	}
	
	
	private void createCompositeIndex(PrintWriter writer, String tableName, String columns, String compositeKeyIndexName) {
		
		writer.println(String.format("CREATE UNIQUE INDEX %s ON %s(%s) USING STOGROUP DB0AUSR", compositeKeyIndexName, tableName, columns));
		writer.println("/");
	}

	
	private void printForeignKey(PrintWriter writer, Column col) {
		
		writer.print(String.format("\tCONSTRAINT %s FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE", col.foreignKeyConstraintName, col.name, col.foreignKeyTable, col.foreignKeyColumn));
	}	
	
	
	private void printColumn(PrintWriter writer, Column column) {
		
		writer.print(String.format("\t%s %s", column.name, getColumnType(column)));
		if (column.size != -1) {
			writer.print(String.format(" (%d)", column.size));
		}
		if (!column.allowNull) {
			writer.print(" NOT NULL");
		}
		if (column.defaultValue != null) {
			writer.print(String.format(" DEFAULT %s ", column.defaultValue));
		}
		if (column.isPrimaryKey) {
			writer.print(" PRIMARY KEY ");
		}
		if (column.useOneToOneIdentity) {
			writer.print(" generated always as identity (start with 1, increment by 1)");
		}
	}	
	
	
	private String getColumnType(Column column) {
		
		switch (column.columnType) {

		// International character columns are plain varchar here as well.
		case nvarChar: return "varchar";
			
		case varChar: return "varchar";
			
		case intColumn: return "int";
		}

		throw new RuntimeException("Unrecognized column type.");
	}
	
	
	// Creates a trigger that runs after the given action on a table.
	@Override
	public void createTrigger(PrintWriter writer, String triggerName, String action, String onTable, String updateTable,
			String updateColumn, String updateValue) {

		// You would call this with:
		//
		// createTrigger(writer, "TRIG_CREATEDDEFAULT", "INSERT", "VIDFAVOURITE", "VIDFAVOURITE", "CREATED", "CURRENT_TIMESTAMP");
		//
		// to get:
		//
		// CREATE TRIGGER TRIG_CREATEDDEFAULT
		// AFTER INSERT ON VIDFAVOURITE
		// FOR EACH ROW MODE DB2SQL
		// 	UPDATE VIDFAVOURITE SET CREATED = CURRENT_TIMESTAMP
		// /
				
		writer.println(String.format("CREATE TRIGGER %s", triggerName));
		writer.println(String.format("AFTER %s ON %s", action, onTable));
		writer.println("FOR EACH ROW MODE DB2SQL");
		writer.println(String.format("\tUPDATE %s SET %s = %s", updateTable, updateColumn, updateValue));
		writer.println("/");
	}
	
	
	@Override
	public String getCurrentDateSQL() {
	    return "CURRENT_TIMESTAMP";
	}

	
	@Override
	public void addColumn(PrintWriter writer, String tableName, Column column) {
		
		// ALTER TABLE VIDEO ADD 
		//               DELETED INT NOT NULL 
		//               DEFAULT 0
		// /
		writer.println(String.format("ALTER TABLE %s ADD", tableName));
		printColumn(writer, column);
		writer.println("");
		writer.println("/");
	}	
}
