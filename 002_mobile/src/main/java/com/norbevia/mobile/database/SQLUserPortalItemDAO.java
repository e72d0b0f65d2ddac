/*
 * Keeps MOB_USER_PORTALITEM rows that map a user id and a portal item type to a portal item id.
 * Insert, update and delete go through ISQLDatabase.executeUpdate. The single lookup goes through
 * executeQuery with an accumulator that stops after the first row. Anonymous parameterizers bind
 * the arguments in placeholder order. Every failure is logged with VM.log and rethrown as a
 * CMException with code 1121 that wraps the cause.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class SQLUserPortalItemDAO implements IUserPortalItemDAO {
    
    private static final Class CLASS = SQLUserPortalItemDAO.class;

    private final ISQLDatabase database;

    private static final String SQL_INSERT              = "INSERT INTO MOB_USER_PORTALITEM (USER_ID, PORTALITEM_ID, USER_PORTALITEM_TYPE) VALUES(?, ?, ?)";
    private static final String SQL_DELETE              = "DELETE FROM MOB_USER_PORTALITEM WHERE USER_ID=? AND PORTALITEM_ID=? AND USER_PORTALITEM_TYPE=?";
    private static final String SQL_SELECT_PORTALITEM_ID = "SELECT PORTALITEM_ID from MOB_USER_PORTALITEM WHERE USER_ID=? AND USER_PORTALITEM_TYPE=?";
    private static final String SQL_UPDATE_PORTALITEM_ID = "UPDATE MOB_USER_PORTALITEM SET PORTALITEM_ID=? WHERE USER_ID=? AND USER_PORTALITEM_TYPE=?";


    //------------------------------------------------------------
    // CONSTRUCTION

    public SQLUserPortalItemDAO(ISQLDatabase database) {
        this.database = database;
    }

    //------------------------------------------------------------
    // INSERT

    @Override
    public void insert(final int userId, final int portalItemId, final int userPortalItemType) throws CMException {
        try {
            database.executeUpdate(
                SQL_INSERT,
                new DefaultPreparedStatementParameterizer() {
                    // Binds userId, portalItemId and userPortalItemType in the column order of
                    // SQL_INSERT.
                    public boolean parameterize(PreparedStatement stmt) throws Exception {
                        int i = 1;
                        stmt.setInt(i++, userId);
                        stmt.setInt(i++, portalItemId);
                        stmt.setInt(i++, userPortalItemType);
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
    // UPDATE

    
    @Override
    public void update(final int userId, final int portalItemId, final int userPortalItemType) throws CMException {
        // Replaces the portal item id on every row that matches the user and type. When no such
        // row exists, the UPDATE matches nothing and no row is created, so insert has to create
        // the row first.
        try {
            database.executeUpdate(
                SQL_UPDATE_PORTALITEM_ID,
                new DefaultPreparedStatementParameterizer() {
                    public boolean parameterize(PreparedStatement stmt) throws Exception {
                        int i = 1;
                        // The bind order differs from the argument order because the new
                        // PORTALITEM_ID is the first placeholder, in the SET clause. userId and
                        // userPortalItemType follow for the WHERE clause. Swapping these lines
                        // would write the user id into PORTALITEM_ID.
                        stmt.setInt(i++, portalItemId);
                        stmt.setInt(i++, userId);
                        stmt.setInt(i++, userPortalItemType);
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
    // DELETE

    @Override
    public void delete(final int userId, final int portalItemId, final int userPortalItemType) throws CMException {
        // Removes only the row whose user, portal item and type all match. Any other item stored
        // for the same user and type stays in place.
        try {
            database.executeUpdate(
                SQL_DELETE,
                new DefaultPreparedStatementParameterizer() {
                    public boolean parameterize(PreparedStatement stmt) throws Exception {
                        int i = 1;
                        stmt.setInt(i++, userId);
                        stmt.setInt(i++, portalItemId);
                        stmt.setInt(i++, userPortalItemType);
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
    // Returns the first matching portal item id, or -1 if there is none.

    @Override
    public int getPortalItemID(final int userId, final int userPortalItemType) throws CMException {
        try {
            // Capacity 1 is enough because the accumulator returns STOP after storing one value.
            final List results = new ArrayList(1);
            database.executeQuery(
                SQL_SELECT_PORTALITEM_ID,
                new DefaultPreparedStatementParameterizer() {
                    public boolean parameterize(PreparedStatement stmt) throws Exception {
                        int i = 1;
                        stmt.setInt(i++, userId);
                        stmt.setInt(i++, userPortalItemType);
                        return false;
                    }
                },
                new IResultSetAccumulator() {
                    public Action accumulate(ResultSet resultSet) throws Exception {
                        int i = 1;
                        results.add(new Integer(resultSet.getInt(i++)));
                        // STOP ends the read after one row. The query has no ORDER BY, so when
                        // several rows match, the database decides which id comes first.
                        return STOP;
                    }
                }
            );
            // Because -1 means "no row", a stored PORTALITEM_ID of -1 cannot be told apart from a
            // missing row.
            if( results.size() == 0 )
                return -1;
            Integer portalItemID = (Integer)results.get(0);                
            // The Integer is auto-unboxed to the int return type.
            return portalItemID;
        }
        catch ( Exception ex ) {
            String details = "Error deleting";
            VM.log(CLASS, 0, details, ex);
            throw new CMException(1121, details, ex);
        }

    }

}
