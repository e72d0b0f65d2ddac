/*
 * Writes Oracle DDL for the schema generator to a caller-supplied PrintWriter: tables, added
 * columns, widened text columns and triggers. Most DDL is wrapped in an anonymous PL/SQL block
 * that runs it through EXECUTE IMMEDIATE and swallows the one error meaning the table already
 * exists or is missing, so the script can be rerun. Each block ends with a lone "/" line, which
 * SQL*Plus-style runners read as the end of a PL/SQL block. createTable and addColumn share
 * printColumn, which gets type names from getColumnType.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.databasetype;

import com.norbevia.mobile.internal.server.database.schemagenerator.Column;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class OracleDatabaseType implements DatabaseType {

    @Override
    public String getDirectoryName() {
        return "oracle";
    }

    @Override
    public void comment(PrintWriter writer, String comments) {
        writer.print("-- ");
        writer.println(comments);
    }

    @Override
    public void alterColumnToInternaltionalCharacters(PrintWriter writer, String tableName, String columnName, int length) {
        // In Oracle the column is switched to NVARCHAR2 to support multibyte characters;
        // we just double the size for simplicity (e.g. varchar 100 becomes NVARCHAR2(200))
        int nbCharacters = length * 2;
        String newType = "NVARCHAR2(" + nbCharacters + ")";
        // PL/SQL cannot run DDL directly, so the ALTER is issued as dynamic SQL; -942 (table or
        // view does not exist) is bound to a named exception whose NULL handler makes the change a
        // no-op on a missing table.
        writer.println("DECLARE");
        writer.println("\tTABLE_DOES_NOT_EXIST_EXCEPTION EXCEPTION;");
        writer.println("\tPRAGMA EXCEPTION_INIT(TABLE_DOES_NOT_EXIST_EXCEPTION, -942);");
        writer.println("BEGIN");
        writer.print("\tEXECUTE IMMEDIATE 'ALTER TABLE ");
        writer.print(tableName);
        writer.print(" MODIFY ( ");
        writer.print(columnName);
        writer.print(" ");
        writer.print(newType);
        writer.println(" )';");
        writer.println("EXCEPTION");
        writer.println("\tWHEN TABLE_DOES_NOT_EXIST_EXCEPTION THEN");
        writer.println("\t\tNULL;");
        writer.println("END;");
        writer.println("/");
        writer.println();
    }

    @Override
    public void createTable(PrintWriter writer, String tableName, List<Column> columns) {
        // The statement is built in three passes over columns: definitions (collecting
        // composite-key columns), then foreign keys, then one composite primary key; each later
        // clause prints its own leading "," line break, which is why the last column gets no
        // trailing comma.
        writer.println("DECLARE");
        writer.println("	TABLE_EXISTS_EXCEPTION EXCEPTION;");
        // -955 is Oracle's name-already-used error, so rerunning over an existing table does
        // nothing.
        writer.println("	PRAGMA EXCEPTION_INIT (TABLE_EXISTS_EXCEPTION, -955);");
        writer.println("BEGIN");
        writer.print("\tEXECUTE IMMEDIATE '");
        writer.println(String.format("CREATE TABLE %s (", tableName));
        List<Column> compKeys = new ArrayList<>();

        for (int i = 0; i < columns.size(); i++) {
            Column col = columns.get(i);
            writer.print("	");
            printColumn(writer, col, (i + 1 == columns.size()));
            if (col.isCompositeKey)
                compKeys.add(col);
        }

        for (int i = 0; i < columns.size(); i++) {
            Column col = columns.get(i);
            if (col.foreignKeyConstraintName != null) {
                writer.println(",");
                writer.print("	");
                printForeignKey(writer, col);
            }
        }

        // support for composite key table definition
        if (compKeys.size() > 0) {
            // The constraint is named from the first composite-key column only, members in input
            // order: A (compositeKeyName PK_AB) and B give CONSTRAINT PK_AB PRIMARY KEY(A, B).
            Column col = compKeys.get(0);
            writer.println(",");
            writer.print(String.format("		CONSTRAINT %s PRIMARY KEY(", col.compositeKeyName));
            for (int cIdx = 0; cIdx < compKeys.size(); cIdx++) {
                if (cIdx > 0)
                    writer.print(", ");
                writer.print(String.format("%s", compKeys.get(cIdx).name));
            }
            writer.println(")");
        }

        writer.println();
        writer.println("	)';");
        writer.println("EXCEPTION");
        writer.println("	WHEN TABLE_EXISTS_EXCEPTION THEN");
        writer.println("		NULL;");
        writer.println("END;");
        writer.println("/");

        // Sequences are created after the table block; every identity column emits the same block
        // for SEQ_MOB_RENDERS, and the -955 handler turns repeats into no-ops.
        for (int i = 0; i < columns.size(); i++) {
            Column col = columns.get(i);
            if (col.useOneToOneIdentity) {
                writer.println("DECLARE");
                writer.println("	SEQUENCE_EXISTS_EXCEPTION EXCEPTION;");
                writer.println("	PRAGMA EXCEPTION_INIT (SEQUENCE_EXISTS_EXCEPTION, -955);");
                writer.println("BEGIN");
                writer.println("	EXECUTE IMMEDIATE 'CREATE SEQUENCE SEQ_MOB_RENDERS START WITH 1 INCREMENT BY 1 NOMAXVALUE';");
                writer.println("EXCEPTION");
                writer.println("	WHEN SEQUENCE_EXISTS_EXCEPTION THEN");
                writer.println("		NULL;");
                writer.println("END;");
                writer.println("/");
            }
        }

    }

    private void printForeignKey(PrintWriter writer, Column col) {
        writer.print(String.format("\tCONSTRAINT %s FOREIGN KEY(%s) REFERENCES %s(%s)", col.foreignKeyConstraintName, col.name, col.foreignKeyTable, col.foreignKeyColumn));
    }

    /**
     * isLast drops the trailing comma and, except for identity columns, the line break. E.g. ID,
     * int, size -1, not nullable, primary key, not last gives a tab then "ID int PRIMARY KEY  NOT
     * NULL,". Returns true only for identity columns.
     */
    private boolean printColumn(PrintWriter writer, Column column, boolean isLast) {
        boolean ret = false;
        writer.print(String.format("	%s %s", column.name, getColumnType(column)));

        if (column.size != -1)
            writer.print(String.format(" (%d)", column.size));

        if (column.defaultValue != null)
            writer.print(String.format(" DEFAULT %s ", column.defaultValue));

        if (column.isPrimaryKey)
            writer.print(" PRIMARY KEY ");

        if (column.allowNull)
            writer.print(" NULL");
        else
            writer.print(" NOT NULL");

        if (!isLast)
            writer.print(",");

        if (column.useOneToOneIdentity) {
            ret = true;
            writer.print("	-- identity");
        }

        // For the last column no newline is written unless it ends with the identity comment;
        // callers print the closing text themselves.
        if (!isLast || column.useOneToOneIdentity)
            writer.println();

        return ret;
    }

    private String getColumnType(Column column) {
        // Any other column type throws RuntimeException, which propagates out of createTable or
        // addColumn.
        switch (column.columnType) {
            case varChar:
                return "varchar";
            case nvarChar:
                return "varchar";
            case intColumn:
                return "int";
            default:
                throw new RuntimeException("Unrecognized column type.");
        }
    }

    @Override
    public void createTrigger(PrintWriter writer, String triggerName, String action, String onTable, String updateTable, String updateColumn, String updateValue) {
        // CREATE OR REPLACE lets the script be rerun; FOR EACH ROW runs the UPDATE once per
        // affected row, and with no WHERE clause it sets updateColumn on every row of updateTable.
        writer.println(String.format("CREATE OR REPLACE TRIGGER %s", triggerName));
        writer.println(String.format("AFTER %s ON %s ", action, onTable));
        writer.println("FOR EACH ROW");
        writer.println("BEGIN");
        writer.println(String.format("UPDATE %s SET %s = %s;", updateTable, updateColumn, updateValue));
        writer.println("END;");
        writer.println("/");
    }

    @Override
    public String getCurrentDateSQL() {
        return "SYSDATE";
    }

    @Override
    public void addColumn(PrintWriter writer, String tableName, Column column) {
        // printColumn with isLast true prints no comma and, unless the column is an identity, no
        // line break, so "';" closes the quoted ALTER on the column's own line.
        writer.println("DECLARE");
        writer.println("	TABLE_DOES_NOT_EXIST_EXCEPTION EXCEPTION;");
        writer.println("	PRAGMA EXCEPTION_INIT(TABLE_DOES_NOT_EXIST_EXCEPTION, -942);");
        writer.println("BEGIN");
        writer.print("	EXECUTE IMMEDIATE '");
        writer.println(String.format("ALTER TABLE %s ADD", tableName));
        printColumn(writer, column, true);
        writer.println("';");
        writer.println("EXCEPTION");
        writer.println("	WHEN TABLE_DOES_NOT_EXIST_EXCEPTION THEN");
        writer.println("		NULL;");
        writer.println("END;");
        writer.println("/");
        writer.println();
    }
}
