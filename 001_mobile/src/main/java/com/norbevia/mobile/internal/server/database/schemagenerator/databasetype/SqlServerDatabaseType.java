/*
 * Writes SQL Server DDL for the schema generator to a caller-supplied PrintWriter, putting table
 * and column names in square brackets. Unlike the Oracle variant, statements are printed bare,
 * with no existence checks or batch separators. createTable and addColumn share printColumn, whose
 * type names come from getColumnType.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.databasetype;

import com.norbevia.mobile.internal.server.database.schemagenerator.Column;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class SqlServerDatabaseType implements DatabaseType {

    @Override
    public String getDirectoryName() {
        return "sqlserver";
    }

    @Override
    public void comment(PrintWriter writer, String comments) {
        writer.print("-- ");
        writer.println(comments);
    }

    @Override
    public void alterColumnToInternaltionalCharacters(PrintWriter writer, String tableName, String columnName, int length) {
        // In SQL Server instead of Varchar we use nvarchar
        // Double the size of the string, to allow storing at least X characters,
        // where X is the size of the original type
        int nbBytes = 2 * length;
        String newType = "nvarchar (" + nbBytes + ") ";

        // The column becomes nullable whatever it was before; e.g. length 40 gives "ALTER TABLE
        // [T] ALTER COLUMN [C] nvarchar (80)  NULL;".
        String sql = new StringBuilder()
            .append("ALTER TABLE [").append(tableName).append("]")
            .append(" ALTER COLUMN [").append(columnName).append("] ")
            .append(newType)
            .append(" NULL")
            .append(";")
            .toString();
        writer.println(sql);
    }

    @Override
    public void createTable(PrintWriter writer, String tableName, List<Column> columns) {
        writer.println(String.format("CREATE TABLE [%s] (", tableName));

        // Commas go only between column lines; the last one stays open so the foreign-key and
        // composite-key loops can prefix their own "," line break.
        for (int i = 0; i < columns.size(); i++) {
            printColumn(writer, columns.get(i));
            if (i + 1 < columns.size())
                writer.println(",");
        }

        List<Column> compKeys = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            Column col = columns.get(i);
            if (col.foreignKeyConstraintName != null) {
                writer.println(",");
                printForeignKey(writer, col);
            }

            if (col.isCompositeKey)
                compKeys.add(col);
        }

        // support for composite key table definition
        if (compKeys.size() > 0) {
            // The constraint is named from the first composite-key column; all composite-key
            // columns are listed, bracketed, in input order.
            Column col = compKeys.get(0);
            writer.println(",");
            writer.print(String.format("	CONSTRAINT [%s] PRIMARY KEY(", col.compositeKeyName));
            for (int cIdx = 0; cIdx < compKeys.size(); cIdx++) {
                if (cIdx > 0)
                    writer.print(", ");
                writer.print(String.format("[%s]", compKeys.get(cIdx).name));
            }
            writer.println(")");
        }

        writer.println();
        writer.println(")");
    }

    private void printForeignKey(PrintWriter writer, Column col) {
        // ON DELETE CASCADE makes deleting a referenced row also delete the rows pointing at it.
        writer.print(String.format("	CONSTRAINT [%s] FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE", col.foreignKeyConstraintName, col.name, col.foreignKeyTable, col.foreignKeyColumn));
    }

    private void printColumn(PrintWriter writer, Column column) {
        // IDENTITY (1, 1) numbers the column from 1 in steps of 1, so no separate sequence is
        // needed. Clause order: type, size, identity, nullability, default, primary key.
        writer.print(String.format("	[%s] [%s]", column.name, getColumnType(column)));
        if (column.size != -1)
            writer.print(String.format(" (%d)", column.size));

        if (column.useOneToOneIdentity)
            writer.print(" IDENTITY (1, 1)");

        if (column.allowNull)
            writer.print(" NULL");
        else
            writer.print(" NOT NULL");

        if (column.defaultValue != null)
            writer.print(String.format(" DEFAULT %s ", column.defaultValue));

        if (column.isPrimaryKey)
            writer.print(" PRIMARY KEY ");
    }

    private String getColumnType(Column column) {
        switch (column.columnType) {
            case varChar:
                return "varchar";
            case nvarChar:
                return "nvarchar";
            case intColumn:
                return "int";
            default:
                throw new RuntimeException("Unrecognized column type.");
        }
    }

    @Override
    public void createTrigger(PrintWriter writer, String triggerName, String action, String onTable, String updateTable, String updateColumn, String updateValue) {
        writer.println(String.format("CREATE TRIGGER [%s] ON [%s]", triggerName, onTable));
        writer.println(String.format("AFTER %s", action));
        writer.println("AS");
        writer.println("BEGIN");
        // AFTER triggers here fire once per statement; the UPDATE has no WHERE clause, so it sets
        // the column on every row of updateTable.
        writer.println(String.format("UPDATE %s SET %s = %s;", updateTable, updateColumn, updateValue));
        writer.println("END;");
    }

    @Override
    public String getCurrentDateSQL() {
        return "GETDATE()";
    }

    @Override
    public void addColumn(PrintWriter writer, String tableName, Column column) {
        writer.println(String.format("ALTER TABLE [%s] ADD", tableName));
        printColumn(writer, column);
        // Ends with ";" and no line break, so the next text written continues on this line.
        writer.print(";");
    }
}
