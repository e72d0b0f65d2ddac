/*
 * Implementations each print one SQL statement to the given writer.
 */
package com.norbevia.mobile.internal.server.database.schemagenerator.dml;

import java.io.PrintWriter;

public interface DMLStatement {
    public void createStatement(PrintWriter writer);
}
