package com.norbevia.mobile.internal.server.database.schemagenerator.databasetype;

import com.norbevia.mobile.internal.server.database.schemagenerator.Column;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes DB2 DDL in which each statement is closed by a "/" line.
 */
public class Db2DatabaseType implements DatabaseType {

	@Override
	public String getDirectoryName() {
		return "db2";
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
		// The byte count is four times the character count, so a length of 255 becomes
		// VARCHAR(1020). A large length can overflow the int multiplication.
		String newType = "VARCHAR(" + nbBytes + ")";
		
		writer.print("ALTER TABLE ");
		writer.print(tableName);
		writer.print(" ALTER COLUMN ");
		writer.print(columnName);
		writer.print(" SET DATA TYPE ");
		writer.println(newType);
		// A lone "/" line ends each statement in the DB2 scripts, so every statement written here
		// must finish with it.
		writer.println("/");
	}

	
	@Override
	public void createTable(PrintWriter writer, String tableName, List<Column> columns) {
		
		// The table body is assembled as column lines, then foreign key constraints, then an
		// optional composite primary key, each preceded by a comma. The first comma therefore
		// depends on at least one column having been printed.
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
				// The comma goes before each constraint rather than after it, because the column
				// loop leaves no trailing comma behind the last column.
				writer.println(",");
				printForeignKey(writer, col);
			}
		}
		
		// If we have composite keys, define a primary key made of all of them.
		if (compKeys.size() > 0) {
			// The constraint name comes from the first composite key column only, so all columns
			// flagged isCompositeKey must carry the same compositeKeyName.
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
		writer.println(")");
		writer.println("/");
		
		// Create the unique index for the composite key.
		if (compKeys.size() > 0) {

			StringBuilder columnsStr = new StringBuilder();
			for (int cIdx = 0; cIdx < compKeys.size(); cIdx++) {
				if (cIdx > 0) {
					columnsStr.append(", ");
				}
				columnsStr.append(String.format("%s", compKeys.get(cIdx).name));
			}
			
			// The unique index reuses the composite key name and lists the columns in the same
			// order as the primary key.
			createCompositeIndex(writer, tableName, columnsStr.toString(), compKeys.get(0).compositeKeyName);
		}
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
		// A size of -1 means no size is written, as for int columns.
		if (column.size != -1) {
			writer.print(String.format(" (%d)", column.size));
		}
		if (!column.allowNull) {
			writer.print(" NOT NULL");
		}
		if (column.defaultValue != null) {
			// The default value is written as given, without quotes, so a string default must
			// already include its SQL quoting.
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

		// This is reached for any column type not listed above.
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
		// FOR EACH ROW
		// 	UPDATE VIDFAVOURITE SET CREATED = CURRENT_TIMESTAMP
		// /
				
		writer.println(String.format("CREATE TRIGGER %s", triggerName));
		writer.println(String.format("AFTER %s ON %s", action, onTable));
		writer.println("FOR EACH ROW");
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
