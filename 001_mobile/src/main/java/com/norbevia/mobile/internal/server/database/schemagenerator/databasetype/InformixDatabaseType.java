package com.norbevia.mobile.internal.server.database.schemagenerator.databasetype;

import com.norbevia.mobile.internal.server.database.schemagenerator.Column;
import com.norbevia.mobile.internal.server.database.schemagenerator.dml.DMLStatement;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes Informix DDL. Constraint names come after the constraint body, and wide international
 * columns use LVARCHAR.
 */
public class InformixDatabaseType implements DatabaseType {
	
	@Override
	public String getDirectoryName() {

		return "informix";
	}
	
	
	@Override
	public void comment(PrintWriter writer, String comments) {
		
		writer.print("-- ");
		writer.println(comments);
	}	
	
	@Override
	public void alterColumnToInternaltionalCharacters(PrintWriter writer, String tableName, String columnName, int length) {
		// The column type is changed by replacing the column and copying the data:
		// 1. Rename the original COLOR column
		// 2. Add a new COLOR column
		// 3. Copy the data from the original column into the new one
		// 4. Drop the old column
		//
		// RENAME COLUMN VIDEO.COLOR TO COLOR_old;   
		// ALTER TABLE VIDEO  ADD COLOR LVARCHAR(1020);
		// UPDATE VIDEO SET VIDEO.COLOR = VIDEO.COLOR_old;
		// ALTER TABLE VIDEO DROP COLOR_old;

		// Allow up to 4 bytes per character.
		int nbBytes = length * 4;
		
		String tempColumn = columnName + "_old";
		String qualifiedColumn = tableName + "." + columnName;
		String qualifiedTempColumn = tableName + "." + tempColumn;

		// The order of these steps matters. The rename frees the name, the add recreates it with
		// the wider type, the copy moves the data, and only then is the old column dropped. With
		// the rename skipped, the add would collide with the existing name.
		writer.println("RENAME COLUMN " + qualifiedColumn + " TO " + tempColumn + ";");
		// Four bytes per character, so a length of 255 gives LVARCHAR(1020).
		writer.println("ALTER TABLE " + tableName + "  ADD " + columnName + " LVARCHAR(" + nbBytes + ");");
		writer.println("UPDATE " + tableName + " SET " + qualifiedColumn + " = " + qualifiedTempColumn + ";");
		writer.println("ALTER TABLE " + tableName + " DROP " + tempColumn + ";");
	}

	/**
	 * When dropOnDeleteCascadeConstraint is true, foreign keys are written without ON DELETE
	 * CASCADE and without their constraint name.
	 */
	public void createTable(PrintWriter writer, String tableName, List<Column> columns, boolean dropOnDeleteCascadeConstraint) {
		
		writer.println(String.format("CREATE TABLE %s (", tableName));
		List<Column> compKeys = new ArrayList<Column>();
		for (int i = 0; i < columns.size(); i++) {
			printColumn(writer, columns.get(i));
			if ((i + 1) < columns.size()) {
				writer.println(",");
			}
			if (columns.get(i).isCompositeKey) {
				compKeys.add(columns.get(i));
			}
		}
		
		for (int i = 0; i < columns.size(); i++) {
			
			Column col = columns.get(i);
			
			if (col.foreignKeyConstraintName != null) {
				writer.println(",");
				printForeignKey(writer, col, dropOnDeleteCascadeConstraint);
			}
		}
		if (compKeys.size() > 0) {
			Column col = compKeys.get(0);
			writer.println(",");
			// In Informix the constraint name goes after the column list. The extra argument
			// passed to format here is ignored.
			writer.print(String.format("\tPRIMARY KEY (", col.compositeKeyName));
			for (int cIdx = 0; cIdx < compKeys.size(); cIdx++) {
				if (cIdx > 0) {
					writer.print(", ");
				}
				writer.print(String.format("%s", compKeys.get(cIdx).name));
			}
			writer.println(String.format(") CONSTRAINT %s", col.compositeKeyName));
		}
		writer.println();
		writer.println(");");
	}
	
	@Override
	public void createTable(PrintWriter writer, String tableName, List<Column> columns) {
		
		// The interface form always keeps ON DELETE CASCADE and the constraint names.
		createTable(writer, tableName, columns, false);
	}	

	private void printForeignKey(PrintWriter writer, Column col, boolean dropOnDeleteCascadeConstraint) {
		
		// Informix takes this in a different order.
		// The format is
		//
		// FOREIGN KEY (audiocodecid) REFERENCES AUDIOCODEC(id) on delete cascade CONSTRAINT FK_VIDEOAUDIOCODEC 
		//
		if (dropOnDeleteCascadeConstraint) {
			
			// Drop it.
			writer.print(String.format("\tFOREIGN KEY(%s) REFERENCES %s(%s)", col.name, col.foreignKeyTable, col.foreignKeyColumn));
		
		} else {
			
			// Use it.
			writer.print(String.format("\tFOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE CONSTRAINT %s", col.name, col.foreignKeyTable, col.foreignKeyColumn, col.foreignKeyConstraintName));
		}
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
	}	
	
	
	private String getColumnType(Column column) {
		
		switch (column.columnType) {

		case nvarChar: 
			
			// Sizes over 255 characters use LVARCHAR.
			if (column.size > 255) {
				
				return "lvarchar";
				
			} else {
				
				return "varchar";
			}
			
		case varChar: return "varchar";
			
		case intColumn: return column.useOneToOneIdentity ? "serial" : "int";
		}

		throw new RuntimeException("Unrecognized column type.");
	}
	
	
	// Creates a trigger that runs on the given action on a table.
	@Override
	public void createTrigger(PrintWriter writer, String triggerName, String action, String onTable, String updateTable,
			String updateColumn, String updateValue) {
		
		// CREATE TRIGGER TRIG_CREATEDDEFAULT
		// INSERT ON SERVERFIREWALL
		// FOR EACH ROW
		// 	(UPDATE SERVERFIREWALL SET CREATED = CURRENT YEAR TO SECOND);

		writer.println(String.format("CREATE TRIGGER %s", triggerName));
		// Informix takes no AFTER keyword; the action is written directly before ON.
		writer.println(String.format("%s ON %s", action, onTable));
		writer.println("FOR EACH ROW");
		// The action is wrapped in parentheses, as Informix requires for the statement list.
		writer.println(String.format("\t(UPDATE %s SET %s = %s);", updateTable, updateColumn, updateValue));
	}

	/**
	 * This overload is Informix-only. The referencing clause is written only when it is non-null
	 * and non-empty, and the statements are separated by commas.
	 */
	public void createTrigger(PrintWriter writer, String triggerName, String action, String onTable, String referencing, List<DMLStatement> statements) {
		
		// CREATE TRIGGER TRIG_CREATEDDEFAULT
		// UPDATE OF NAME ON SERVERFIREWALL
		// REFERENCING NEW AS new
		// FOR EACH ROW (
		// <statement>,
		// <statement>
		// );

		writer.println(String.format("CREATE TRIGGER %s", triggerName));
		writer.println(String.format("%s ON %s", action, onTable));
		if (referencing != null && referencing.length() > 0) {
			
			writer.println(referencing);
		}
		writer.println("FOR EACH ROW (");

		// Loop through every trigger statement.
		for (Iterator it = statements.iterator(); it.hasNext();) {
			
			// Each statement writes its own text. This loop adds only the commas between them,
			// never one after the last.
			DMLStatement statement = (DMLStatement)it.next();
			statement.createStatement(writer);
			
			// Don't add comma for last line.
			if (it.hasNext()) {
				writer.println(",");
			}
		}

		writer.println();
		writer.println(");");
	}
	
	
	@Override
	public String getCurrentDateSQL() {
	    // The Informix current time expression is precise to the second.
	    return "CURRENT YEAR TO SECOND";
	}

	
	@Override
	public void addColumn(PrintWriter writer, String tableName, Column column) {
		
		// ALTER TABLE VIDEO ADD 
		//               DELETED INT NOT NULL 
		//               DEFAULT 0  ;
		//
		writer.println(String.format("ALTER TABLE %s ADD", tableName));
		printColumn(writer, column);
		// This uses print, not println, so the ";" does not end the line.
		writer.print(";");
	}
}
