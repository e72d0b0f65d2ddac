/*
 * Prints one tab-indented ALTER TABLE ... ADD statement from a table, column and type fixed at
 * construction, with no terminator or line break; the type text goes in verbatim.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.dml;

import java.io.PrintWriter;

public class DMLStatementAddColumn implements DMLStatement {
    private static String addColumnStatement = "	ALTER TABLE %s ADD %s %s";
    private final String table;
    private final String column;
    private final String type;

    public DMLStatementAddColumn(String table, String column, String type) {
        this.table = table;
        this.column = column;
        this.type = type;
    }

    @Override
    public void createStatement(PrintWriter writer) {
        writer.print(String.format(addColumnStatement, table, column, type));

    }
}
