/*
 * Builds a SQLSyncDatabase over the given ISQLDatabase and passes each call straight to it, adding
 * no logic of its own.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SyncDatabaseManager {

    private final ISyncDatabase syncDB;

    public SyncDatabaseManager(ISQLDatabase database) {
        syncDB = new SQLSyncDatabase(database);
    }

    /**
     * The caller supplies the Connection. This class only passes it along and never closes it.
     */
    public ISyncDatabase.SyncResultSet getAddedRenders(Connection connection, int userID, int beginRevision,
            int endRevision) throws CMException {
        return syncDB.getAddedRenders(connection, userID, beginRevision, endRevision);
    }

    /**
     * Reads the blob at the given column of the caller's current ResultSet row. SQLException is
     * not wrapped in a CMException.
     */
    public byte[] getBlobBytes(ResultSet rs, int column) throws SQLException {
        return syncDB.getBlobBytes(rs, column);
    }

    public ISyncDatabase.SyncRecentRenders getRecentRenders(Connection connection, int userID, int beginRevision,
            int endRevision, int maxVersions) throws CMException {
        return syncDB.getRecentRenders(connection, userID, beginRevision, endRevision, maxVersions);
    }

}
