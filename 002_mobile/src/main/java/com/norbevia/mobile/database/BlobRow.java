package com.norbevia.mobile.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class represents a row of a BLOB table in the database.
 * Using classes are expected to obtain a ResultSet from a synchronized database
 * and iterate over it, constructing new instances of this class or
 * reinitializing an existing one at each step.
 */
public final class BlobRow {

    /**
     * Construct an empty Blob row
     */
    public BlobRow() {

    }

    /**
     * Construct a new Blob row from the selected data in the result set
     *
     * @param syncDatabase
     * The synchronized database that produced the resultSet
     * @param rs
     * A result set from a blob query
     * @throws SQLException
     *             If there is a database error while reading the result set
     */
    public BlobRow(ISyncDatabase syncDatabase, ResultSet rs) throws SQLException {
        // rs must already be positioned on a row.
        initFromResultSet(syncDatabase, rs);
    }

    /**
     * Reset this blob row to represent selected data from a new result set position
     *
     * @param syncDatabase
     * The synchronized database that produced the resultSet
     * @param rs
     * A result set from a blob query
     * @throws SQLException
     * If there is a database error while reading the result set
     */
    public void initFromResultSet(ISyncDatabase syncDatabase, ResultSet rs) throws SQLException {
        // Columns are read by position: 1 is blob ID, 2 is sequence, 3 is blob bytes, so the query
        // must select them in that order. Bytes go through syncDatabase, which decides how the
        // binary column is read.
        blobID = rs.getInt(1);
        sequence = rs.getInt(2);
        blobValue = syncDatabase.getBlobBytes(rs, 3);
    }

    /**
     * @return
     * The blob ID from this row
     */
    public int getBlobID() {
        return blobID;
    }

    /**
     * @return
     * The sequence ID from this row
     */
    public int getSequence() {
        return sequence;
    }

    /**
     * @return
     * The blob value from this row
     */
    public byte[] getBlobValue() {
        // Returns the field itself, so the caller and this row share one array. Reinitialising the
        // row replaces the reference but does not change arrays already returned.
        return blobValue;
    }

    /**
     * @return
     * The hash value from this row
     */
    public String getHash() {
        return hash;
    }

    private int blobID;

    private int sequence;

    private byte[] blobValue;

    private String hash;
}
