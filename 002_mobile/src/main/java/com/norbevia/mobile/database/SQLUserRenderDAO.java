/*
 * Manages MOB_USER_RENDER rows that link a user to a render. Each row is keyed by USER_ID and
 * RENDER_ID and also carries a saved NAME and a LAST_VIEWED time. The class can also count how
 * many users a render has. Inserts and updates use ISQLDatabase.executeUpdate, delete uses
 * executeCommittedUpdate, and the count uses executeQuery with an accumulator. Failures are logged
 * with VM.log and rethrown as CMException: code 1121 for writes and 1120 for the count.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

public class SQLUserRenderDAO implements IUserRenderDAO {
    
    private static final Class CLASS = SQLUserRenderDAO.class;

    private final ISQLDatabase database;

    private static final String SQL_ADD_NAME            = "UPDATE MOB_USER_RENDER SET NAME=? WHERE USER_ID=? AND RENDER_ID=?"; 
    private static final String SQL_SET_LAST_VIEWED_TIME = "UPDATE MOB_USER_RENDER SET LAST_VIEWED=? WHERE USER_ID=? AND RENDER_ID=?";
    private static final String SQL_INSERT              = "INSERT INTO MOB_USER_RENDER (USER_ID, RENDER_ID) VALUES(?, ?)";
    private static final String SQL_DELETE              = "DELETE FROM MOB_USER_RENDER WHERE USER_ID=? AND RENDER_ID=?";
    private static final String SQL_USER_COUNT          = "SELECT COUNT(USER_ID) FROM MOB_USER_RENDER WHERE RENDER_ID=?"; 

    //------------------------------------------------------------
    // CONSTRUCTION

    public SQLUserRenderDAO(ISQLDatabase database) {
        this.database = database;
    }

    
    //------------------------------------------------------------
    // INSERT

    public void insert(final int userId, final int renderId) throws CMException {
        try {
            database.executeUpdate(
                SQL_INSERT,
                new DefaultPreparedStatementParameterizer() {
                    public boolean parameterize(PreparedStatement stmt) throws Exception {
                        int i = 1;
                        stmt.setInt(i++, userId);
                        stmt.setInt(i++, renderId);
                        return false;
                    }
                },
                null,
                null
            );
        }
        catch ( Exception ex ) {
            String details = "Error inserting";
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1121, details, ex);
        }
    }


    //------------------------------------------------------------
    // UPDATES
    
    public void addName(final String saveName, final int userId, final int renderId) throws CMException {
        try {
            database.executeUpdate(
                SQL_ADD_NAME,
                new DefaultPreparedStatementParameterizer() {
                    public boolean parameterize(PreparedStatement stmt) throws Exception {
                        int i = 1;
                        stmt.setString(i++, saveName);
                        stmt.setInt(i++, userId);
                        stmt.setInt(i++, renderId);
                        return false;
                    }
                },
                null,
                null
            );
        }
        catch ( Exception ex ) {
            String details = "Error adding save name";
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1121, details, ex);
        }
    }
    
    
    public void setLastViewed(final int userId, final int renderId) throws CMException {
        try {
            database.executeUpdate(
                SQL_SET_LAST_VIEWED_TIME,
                new DefaultPreparedStatementParameterizer() {
                    // The time is taken when the anonymous parameterizer is created, which happens
                    // during the setLastViewed call, not when parameterize runs. It comes from the
                    // JVM clock, not the database clock.
                    Date timeStamp = new Date();
                    public boolean parameterize(PreparedStatement stmt) throws Exception {
                        int i = 1;
                        // The java.util.Date milliseconds are turned into a java.sql.Timestamp,
                        // which is the type setTimestamp needs.
                        stmt.setTimestamp(i++, new Timestamp(timeStamp.getTime()));
                        stmt.setInt(i++, userId);
                        stmt.setInt(i++, renderId);
                        return false;
                    }
                },
                null,
                null
            );
        }
        catch ( Exception ex ) {
            String details = "Error setting viewed time";
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1121, details, ex);
        }
    }
    

    //------------------------------------------------------------
    // DELETE

    public void delete(final int userId, final int renderId) throws CMException {
        try {
            database.executeCommittedUpdate(
                SQL_DELETE,
                new DefaultPreparedStatementParameterizer() {
                    public boolean parameterize(PreparedStatement stmt) throws Exception {
                        int i = 1;
                        stmt.setInt(i++, userId);
                        stmt.setInt(i++, renderId);
                        return false;
                    }
                },
                null,
                null
            );
        }
        catch ( Exception ex ) {
            String details = "Error deleting";
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1121, details, ex);
        }
    }


    //------------------------------------------------------------
    // SELECT
    
    
    public int getUserCount(final int renderId) throws CMException {
        // One-element arrays let the anonymous accumulator write results back into these locals.
        // count starts at -1, and processed records whether any row was read.
        final int[] count = {-1};
        final boolean[] processed = { false };
        IResultSetAccumulator accumulator = new IResultSetAccumulator() {
            @Override
            public Action accumulate(ResultSet resultSet) throws Exception {
                count[0] = resultSet.getInt(1);
                processed[0] = true;
                // COUNT yields one row, so the accumulator stops after reading it.
                return STOP;
            }
        };
        try {
            database.executeQuery(SQL_USER_COUNT, new DefaultPreparedStatementParameterizer() {
                public boolean parameterize(PreparedStatement stmt) throws Exception {
                    int i = 1;
                    stmt.setInt(i++, renderId);
                    return false;
                }
            }, accumulator);
            
            // If the accumulator never ran, count would still be -1. Throwing here keeps that
            // sentinel from being returned as a real count.
            if (!processed[0]){
                String details = "failed to read count of users for render:"+renderId;
                VM.log(CLASS, 0, details);
                // This CMException is caught by the catch block below. It is then logged a second
                // time and wrapped in another CMException that carries the "failed to read user
                // count" message.
                throw new CMException(1120, details);
            }
        } 
        catch (Exception ex) {
            String details = "failed to read user count for render:"+renderId;
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1120, details, ex);
        }
        // This line is only reached after a row was read, so the result is the count from the
        // query and never the initial -1.
        return count[0];

    }
}
