/*
 * Prints one tab-indented DELETE with a single equality condition, from values fixed at
 * construction, adding no terminator or line break.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.dml;

import java.io.PrintWriter;

public class DMLStatementDelete implements DMLStatement {
    private static String deleteStatement = "	DELETE FROM %s WHERE %s = %s"; // e.g: delete from PROJECT where projectType = 'mpJob';
    private final String deleteTable;
    private final String deleteColumn;
    private final String deleteValue;

    public DMLStatementDelete(String deleteTable, String deleteColumn, String deleteValue) {
        this.deleteTable = deleteTable;
        this.deleteColumn = deleteColumn;
        this.deleteValue = deleteValue;
    }

    @Override
    public void createStatement(PrintWriter writer) {
        // deleteValue goes in verbatim, so a text value must already carry its quotes.
        writer.print(String.format(deleteStatement, deleteTable, deleteColumn, deleteValue));

    }

}
