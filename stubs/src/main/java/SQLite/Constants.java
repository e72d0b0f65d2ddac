// Stand-in for javasqlite's SQLite.Constants (not served by any registry): the SQLite result codes the code compares with.
package SQLite;

public class Constants {
    /** SQLite primary result code of a constraint violation (e.g. a unique index rejecting a row). */
    public static final int SQLITE_CONSTRAINT = 19;
}
