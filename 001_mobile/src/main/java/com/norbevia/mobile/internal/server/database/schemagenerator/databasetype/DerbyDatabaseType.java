/*
 * Writes Derby SQL script text for the schema generator straight to the caller's PrintWriter,
 * keeping no state between calls. createTable emits one CREATE TABLE statement: each column is
 * rendered by printColumn, which takes its SQL type from getColumnType, then foreign key
 * constraints and any composite primary key follow. addColumn reuses printColumn, so a column
 * added later renders the same way as one in a new table. Most statements end with a semicolon;
 * comment lines start with "--".
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.databasetype;

import com.norbevia.mobile.internal.server.database.schemagenerator.Column;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class DerbyDatabaseType implements DatabaseType {
	
	@Override
	public String getDirectoryName() {

		return "derby";
	}
	
	
	@Override
	public void comment(PrintWriter writer, String comments) {
		
		writer.print("-- ");
		writer.println(comments);
	}	
	
	@Override
	public void alterColumnToInternaltionalCharacters(PrintWriter writer, String tableName, String columnName, int length) {
		// Double the length to leave room for international characters.
		
		int nbCharacters = length * 2;
		// The length is doubled, so a length of 50 becomes VARCHAR(100).
		String newType = "VARCHAR(" + nbCharacters + ")";
		
		String sql = "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " SET DATA TYPE " + newType + ";";
		writer.println(sql);
	}

	
	@Override
	public void createTable(PrintWriter writer, String tableName, List<Column> columns) {
		
		writer.println(String.format("CREATE TABLE %s (", tableName));
		List<Column> compKeys = new ArrayList<Column>();
		// Commas go only between columns here; each constraint below prints its own leading comma,
		// so the list stays well formed after the last column.
		for (int i = 0; i < columns.size(); i++) {
			printColumn(writer, columns.get(i));
			if ((i + 1) < columns.size()) {
				writer.println(",");
			}
			// Composite key columns are gathered in column order, which becomes the key's column
			// order.
			if (columns.get(i).isCompositeKey) {
				compKeys.add(columns.get(i));
			}
		}
		
		for (int i = 0; i < columns.size(); i++) {
			
			Column col = columns.get(i);
			
			if (col.foreignKeyConstraintName != null) {
				writer.println(",");
				printForeignKey(writer, col);
			}
		}
		if (compKeys.size() > 0) {
			// Only the first composite column's compositeKeyName names the constraint; the name on
			// the other composite columns is ignored.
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
		writer.println(");");
	}
	
	
	private void printForeignKey(PrintWriter writer, Column col) {
		
		writer.print(String.format("\tCONSTRAINT %s FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE", col.foreignKeyConstraintName, col.name, col.foreignKeyTable, col.foreignKeyColumn));
	}	
	
	
	private void printColumn(PrintWriter writer, Column column) {
		
		writer.print(String.format("\t%s %s", column.name, getColumnType(column)));
		// A size of -1 means no size suffix; a varChar column "TITLE" of size 40 prints "TITLE
		// varchar (40)".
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
	
	
	/**
	 * Any column type other than the three handled cases throws a RuntimeException, which stops
	 * the script output for that statement.
	 */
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
		
		writer.println(String.format("CREATE TRIGGER %s", triggerName));
		writer.println(String.format("AFTER %s ON %s", action, onTable));
		writer.println("FOR EACH ROW MODE DB2SQL");
		writer.println(String.format("\tUPDATE %s SET %s = %s;", updateTable, updateColumn, updateValue));

	}
	
	
	@Override
	public String getCurrentDateSQL() {
	    return "CURRENT_TIMESTAMP";
	}

	
	@Override
	public void addColumn(PrintWriter writer, String tableName, Column column) {
		
		// ALTER TABLE VIDEO ADD 
		//               DELETED INT NOT NULL 
		//               DEFAULT 0  ;
		//
		writer.println(String.format("ALTER TABLE %s ADD", tableName));
		printColumn(writer, column);
		// print rather than println leaves the writer on the same line, so whatever the caller
		// writes next continues after the semicolon.
		writer.print(";");
	}
}
