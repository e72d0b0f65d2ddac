package com.norbevia.mobile.internal.server.database.schemagenerator.databasetype;

import com.norbevia.mobile.internal.server.database.schemagenerator.Column;

import java.io.PrintWriter;
import java.util.List;

/**
 * Each implementation writes the statements for one database into a PrintWriter; nothing is
 * executed here. Every statement must end with that database's own terminator ("/" for the DB2
 * variants, ";" for Derby and Informix) so the generated script can be split back into statements.
 */
public interface DatabaseType {
	
	/**
	 * The name of the schema directory - the scripts will be generated into a
	 * directory with this name.
	 * 
	 * Examples: db2, db2zOS, derby, informix.
	 * 
	 * @return The directory name.
	 */
	public String getDirectoryName();
	

	/**
	 * Prints a comment for the rest of the line.
	 * 
	 * @param writer
	 * @param comments
	 */
	public void comment(PrintWriter writer, String comments);
	
	/**
	 * Alters an existing column so that it has a datatype large enough to hold
	 * international characters.
	 * 
	 * @param writer                  The statement writer.
	 * @param tableName               The table to update.
	 * @param columnName              The name of the column to update.
	 * @param maxNumberOfCharacters   Maximum number of characters that need to fit into the field.
	 */
	public void alterColumnToInternaltionalCharacters(PrintWriter writer, String tableName, String columnName, int maxNumberOfCharacters);
	
	/**
	 * Creates a table with the given table name.
	 * 
	 * @param writer           The writer to write the table creation statement into.
	 * @param tableName        The name of the table.
	 * @param columns          The columns to create.
	 */
	public void createTable(PrintWriter writer, String tableName, List<Column> columns);
	
	/**
	 * Writes the statement to alter the table and add a new column.
	 * 
	 * @param writer           The writer to write the statement into.
	 * @param tableName        The name of the table to add the column to.
	 * @param column           The column to add.
	 */
	public void addColumn(PrintWriter writer, String tableName, Column column);

	/**
	 * Creates a trigger with the given action - i.e. INSERT, UPDATE, DELETE, etc.
	 * 
	 * @param writer
	 * @param triggerName
	 * @param action
	 * @param onTable
	 * @param updateTable
	 * @param updateColumn
	 * @param updateValue
	 */
	public void createTrigger(PrintWriter writer, String triggerName, String action, String onTable, String updateTable, String updateColumn, String updateValue);
	
	/**
	 * Returns the current date operator (i.e. may vary based on database type).
	 * 
	 * @return       The function to get the current date.
	 */
	public String getCurrentDateSQL();
}
