/*
 * Adds and removes rows in MOB_USER_HISTORY that link a user id to a history id. Each statement
 * goes through the shared ISQLDatabase, and an anonymous parameterizer binds the int placeholders
 * in order. Any failure is logged with VM.log and rethrown as a CMException with code 1120 that
 * wraps the original exception.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.sql.PreparedStatement;

public class SQLUserHistoryDAO implements IUserHistoryDAO {

    private static final Class    CLASS  = SQLHistoryDAO.class;

    private static final String   TABLE  = "MOB_USER_HISTORY";

    private static final String   INSERT = "INSERT INTO MOB_USER_HISTORY( USER_ID, HISTORY_ID) VALUES(?, ?)";

    private static final String   DELETE = "DELETE FROM MOB_USER_HISTORY WHERE HISTORY_ID = ?";

    final ISQLDatabase            database;

    public SQLUserHistoryDAO(ISQLDatabase database) {
        this.database = database;
    }

    @Override
    public void insertUserHistory(final int userID, final int historyID) throws CMException {
        try {
            database.executeUpdate(INSERT, new DefaultPreparedStatementParameterizer() {
                @Override
                public boolean parameterize(final PreparedStatement stmt) throws Exception {
                    int i = 1;
                    stmt.setInt(i++, userID);
                    stmt.setInt(i++, historyID);
                    return false;
                }
            }, null, null);
        }
        catch (Exception ex) {
            String errMsg = "error inserting user history object";
            VM.log(CLASS, 0, errMsg, ex);
            throw new CMException(1120, errMsg, ex);
        }
    }

    @Override
    public void removeUserHistory(final int historyID) throws CMException {
        try {
            database.executeUpdate(DELETE, new DefaultPreparedStatementParameterizer() {
                @Override
                public boolean parameterize(final PreparedStatement stmt) throws Exception {
                    int i = 1;
                    stmt.setInt(i++, historyID);
                    return false;
                }
            }, null, null);

        }
        catch (Exception ex) {
            String errMsg = "error removing user history object";
            VM.log(CLASS, 0, errMsg, ex);
            throw new CMException(1120, errMsg, ex);
        }
    }

    @Override
    public void insertHistoryUsers(final int[] userIDs, final int historyID) throws CMException {
        // Each id gets its own insertUserHistory call. A failure partway through throws at once,
        // and this method does not undo rows added by earlier iterations. An empty array inserts
        // nothing. A null array throws NullPointerException here before any CMException wrapping
        // can happen.
        for (int i = 0; i < userIDs.length; i++) {
            insertUserHistory(userIDs[i], historyID);
        }
    }
}
