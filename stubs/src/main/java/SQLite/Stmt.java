// Stand-in for javasqlite's SQLite.Stmt (not served by any registry): a prepared statement, handed on to a sqlite-jdbc PreparedStatement.
package SQLite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class Stmt {
    private final PreparedStatement statement;
    private ResultSet rows;
    private boolean executed;

    /** SQLite primary result code of the last failed step, 0 when the last step did not fail. */
    private int error_code;

    Stmt(PreparedStatement statement) {
        this.statement = statement;
    }

    public void bind(int position, int value) throws SQLite.Exception {
        try {
            statement.setInt(position, value);
        } catch (SQLException e) {
            throw new SQLite.Exception(e.getMessage());
        }
    }

    public void bind(int position, long value) throws SQLite.Exception {
        try {
            statement.setLong(position, value);
        } catch (SQLException e) {
            throw new SQLite.Exception(e.getMessage());
        }
    }

    public void bind(int position, double value) throws SQLite.Exception {
        try {
            statement.setDouble(position, value);
        } catch (SQLException e) {
            throw new SQLite.Exception(e.getMessage());
        }
    }

    public void bind(int position, String value) throws SQLite.Exception {
        try {
            if (value == null) {
                statement.setNull(position, Types.VARCHAR);
            } else {
                statement.setString(position, value);
            }
        } catch (SQLException e) {
            throw new SQLite.Exception(e.getMessage());
        }
    }

    /**
     * Runs the statement on the first call after prepare or reset. Returns true while a query has
     * a row to read and false once the statement is done.
     */
    public boolean step() throws SQLite.Exception {
        try {
            if (!executed) {
                executed = true;
                error_code = 0;
                if (statement.execute()) {
                    rows = statement.getResultSet();
                }
            }
            if (rows != null) {
                if (rows.next()) {
                    return true;
                }
                rows.close();
                rows = null;
            }
            return false;
        } catch (SQLException e) {
            // sqlite-jdbc reports the extended result code; its low byte is the primary code.
            error_code = e.getErrorCode() & 0xff;
            throw new SQLite.Exception("SQLite error " + error_code + ": " + e.getMessage());
        }
    }

    /** Makes the statement ready to run again; the bound values are kept. */
    public void reset() throws SQLite.Exception {
        try {
            if (rows != null) {
                rows.close();
                rows = null;
            }
        } catch (SQLException e) {
            throw new SQLite.Exception(e.getMessage());
        } finally {
            executed = false;
            error_code = 0;
        }
    }

    /** Sets every parameter of the statement to NULL. */
    public void clear_bindings() throws SQLite.Exception {
        try {
            int count = statement.getParameterMetaData().getParameterCount();
            for (int i = 1; i <= count; i++) {
                statement.setNull(i, Types.NULL);
            }
        } catch (SQLException e) {
            throw new SQLite.Exception(e.getMessage());
        }
    }

    public void close() throws SQLite.Exception {
        try {
            statement.close();
        } catch (SQLException e) {
            throw new SQLite.Exception(e.getMessage());
        } finally {
            rows = null;
        }
    }
}
