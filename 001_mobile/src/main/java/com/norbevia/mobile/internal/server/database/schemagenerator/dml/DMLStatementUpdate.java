/*
 * Prints one tab-indented UPDATE that sets a single column, from values fixed at construction,
 * with no WHERE clause, terminator or line break.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.dml;

import java.io.PrintWriter;

public class DMLStatementUpdate implements DMLStatement {
    private static String updateStatement = "	UPDATE %s SET %s = %s";
    private final String updateTable;
    private final String updateColumn;
    private final String updateValue;

    public DMLStatementUpdate(String updateTable, String updateColumn, String updateValue) {
        this.updateTable = updateTable;
        this.updateColumn = updateColumn;
        this.updateValue = updateValue;
    }

    @Override
    public void createStatement(PrintWriter writer) {
        // updateValue goes in verbatim, so it may be a quoted literal or any SQL expression.
        writer.print(String.format(updateStatement, updateTable, updateColumn, updateValue));

    }

}
