// Stand-in for javasqlite's SQLite.Database (not served by any registry): one SQLite database file, handed on to the sqlite-jdbc driver.
package SQLite;

import java.sql.Connection;
import java.sql.SQLException;

import org.sqlite.SQLiteConfig;
import org.sqlite.SQLiteOpenMode;

public class Database {
    private static final int OPEN_READONLY = 0x01;
    private static final int OPEN_READWRITE = 0x02;
    private static final int OPEN_CREATE = 0x04;

    private Connection connection;

    /**
     * Opens the database file; mode holds the SQLite open flags (1 read-only, 2 read-write, 4 create).
     */
    public void open(String filename, int mode) throws SQLite.Exception {
        SQLiteConfig config = new SQLiteConfig();
        config.resetOpenMode(SQLiteOpenMode.READWRITE);
        config.resetOpenMode(SQLiteOpenMode.CREATE);
        if ((mode & OPEN_READONLY) != 0) {
            config.setOpenMode(SQLiteOpenMode.READONLY);
        }
        if ((mode & OPEN_READWRITE) != 0) {
            config.setOpenMode(SQLiteOpenMode.READWRITE);
        }
        if ((mode & OPEN_CREATE) != 0) {
            config.setOpenMode(SQLiteOpenMode.CREATE);
        }
        try {
            connection = config.createConnection("jdbc:sqlite:" + filename);
        } catch (SQLException e) {
            throw new SQLite.Exception("unable to open database " + filename + ": " + e.getMessage());
        }
    }

    /** Compiles one SQL statement; its parameters are bound with Stmt.bind (1-based). */
    public Stmt prepare(String sql) throws SQLite.Exception {
        if (connection == null) {
            throw new SQLite.Exception("database not open");
        }
        try {
            return new Stmt(connection.prepareStatement(sql));
        } catch (SQLException e) {
            throw new SQLite.Exception(e.getMessage());
        }
    }

    public void close() throws SQLite.Exception {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                throw new SQLite.Exception(e.getMessage());
            } finally {
                connection = null;
            }
        }
    }
}
