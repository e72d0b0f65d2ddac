/*
 * Maps render records in MOB_RENDERS, joined with MOB_PORTALITEMS and MOB_USER_RENDER, to and from
 * IRenderRow objects for the listing, lookup, insert, partial update and delete operations of
 * IRenderDAO. Each operation builds one SQL string, from a fixed constant or by concatenating
 * clause constants, and hands it to the shared ISQLDatabase together with two anonymous callbacks.
 * The DefaultPreparedStatementParameterizer binds the '?' placeholders in order, and the
 * IResultSetAccumulator turns each row into a RenderRow, returning CONTINUE to collect every row
 * or STOP to keep only the first. Status filters are spliced in as literal codes from RenderState
 * when the class loads, so only user, render and store values are bound at run time. Last-viewed
 * tracking is delegated to a SQLUserRenderDAO built over the same database.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.SavedOutputType;
import com.norbevia.mobile.server.tabs.TabInfoHelper;
import com.norbevia.mobile.vm.VM;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SQLRenderDAO implements IRenderDAO {

    /**
     * Passed as the first argument to every VM.log and VM.wouldLog call so that log lines and the
     * level check are keyed to this DAO.
     */
    private static final Class CLASS = SQLRenderDAO.class;

    /**
     * The single connection point for all queries and updates; it is also handed to the
     * user-render DAO so both work against the same database.
     */
    private final ISQLDatabase database;
    /**
     * Built in the constructor and used only by setRenderLastViewed.
     */
    private IUserRenderDAO userRenderDAO;

    public SQLRenderDAO(ISQLDatabase database) {
        this.database = database;
        userRenderDAO = new SQLUserRenderDAO(database);
    }

    /**
     * Lists a user's renders whose status is AVAILABLE, COMPLETE or ERROR, with only the user ID
     * bound. The text ends with a space so the store, name and ORDER BY clause constants below can
     * be appended directly. It selects the same 28 columns in the same order as
     * SQL_DRILLTARGET_RENDERS and SQL_BROWSE_DASHBOARDS, because all three are read through the
     * RenderRow(rs) constructor; a change to one column list has to be made to the other two as
     * well.
     */
    private static final String SQL_REPORT_RENDERS =
          "SELECT "
        + "r.RENDER_ID, ur.USER_ID, pi.LABEL, pi.STORE_ID, pi.CM_PATH, pi.SOURCE_PATH, pi.DESCRIPTION, "
        + "r.RENDER_TIME, r.RENDER_SIZE, r.STATUS_CODE, r.DRILL_PARAMS, r.PORTALITEM_ID, r.SOURCE_CODE, "
        + "r.BASE_DOC, r.SMALL_THUMB, r.MEDIUM_THUMB, r.LARGE_THUMB, ur.LAST_VIEWED, pi.PORTALITEM_TYPE, ur.NAME, "
        + "r.SAVED_OUTPUT_TYPE, r.CREATION_TIME, r.BURST_VALUE, r.EXECUTION_ID, r.OUTPUT_TYPE_MASK, r.HAS_MORE_PAGES, r.PASSPORT, r.TABS "
        + "FROM MOB_USER_RENDER ur INNER JOIN MOB_RENDERS r ON ur.RENDER_ID = r.RENDER_ID INNER JOIN MOB_PORTALITEMS pi "
        + "ON r.PORTALITEM_ID = pi.PORTALITEM_ID "
        + "WHERE (ur.USER_ID = ?) AND ((r.STATUS_CODE = " + RenderState.AVAILABLE.getCode() + ") "
                + "OR (r.STATUS_CODE = " + RenderState.COMPLETE.getCode() + ") "
                + "OR (r.STATUS_CODE = " + RenderState.ERROR.getCode() + ")) ";

    /**
     * Appended after SQL_REPORT_RENDERS and before any name clause; it adds the second
     * placeholder, which getReportRenders binds to the store ID.
     */
    private static final String SQL_REPORT_RENDERS_STOREID_CLAUSE =
          "AND (pi.STORE_ID = ?) ";

    /**
     * Newest render first, which is what lets the single-row readers below return the latest match
     * by stopping after the first row.
     */
    private static final String SQL_REPORT_RENDERS_ORDER_CLAUSE =
            "ORDER BY r.RENDER_TIME DESC";

    // -- load render record
    private static final String SQL_LOAD_RENDER = 
          "SELECT MOB_RENDERS.RENDER_ID, MOB_PORTALITEMS.LABEL, MOB_PORTALITEMS.STORE_ID, "
        + "MOB_PORTALITEMS.CM_PATH, MOB_PORTALITEMS.SOURCE_PATH, MOB_PORTALITEMS.DESCRIPTION, "
        + "MOB_RENDERS.RENDER_TIME, MOB_RENDERS.RENDER_SIZE, MOB_RENDERS.SOURCE_CODE, "
        + "MOB_RENDERS.DRILL_PARAMS, MOB_RENDERS.STATUS_CODE, MOB_RENDERS.PORTALITEM_ID, "
        + "MOB_RENDERS.BASE_DOC, MOB_RENDERS.SMALL_THUMB, MOB_RENDERS.MEDIUM_THUMB, " 
        + "MOB_RENDERS.LARGE_THUMB, MOB_RENDERS.SAVED_OUTPUT_TYPE, " 
        + "MOB_RENDERS.CREATION_TIME, MOB_RENDERS.BURST_VALUE, MOB_RENDERS.HAS_MORE_PAGES, MOB_RENDERS.PASSPORT, MOB_PORTALITEMS.PORTALITEM_TYPE, MOB_RENDERS.OUTPUT_TYPE_MASK, MOB_RENDERS.TABS "
        + "FROM MOB_RENDERS INNER JOIN MOB_PORTALITEMS ON MOB_RENDERS.PORTALITEM_ID = MOB_PORTALITEMS.PORTALITEM_ID "
        + "WHERE (MOB_RENDERS.RENDER_ID = ?)";

    /**
     * Finds renders that have no row in MOB_RENDERS_BY_GROUP (the LEFT JOIN leaves the group
     * columns NULL for them) and whose render time is at or before the bound cutoff, leaving out
     * rows with SOURCE_CODE 6.
     */
    private static final String SQL_GET_EXPIRED_RENDERS = 
          "SELECT MOB_RENDERS.RENDER_ID "
        + "FROM MOB_RENDERS "
        + "LEFT JOIN MOB_RENDERS_BY_GROUP ON MOB_RENDERS.RENDER_ID = MOB_RENDERS_BY_GROUP.RENDER_ID "
        + "WHERE (MOB_RENDERS_BY_GROUP.RENDER_ID IS NULL) "
        + "AND (MOB_RENDERS.RENDER_TIME <= ?) "
        + "AND (MOB_RENDERS.SOURCE_CODE <> 6)";

    // -- delete render record
    private static final String SQL_DELETE_RENDER_BY_ID = 
        "DELETE FROM MOB_RENDERS WHERE RENDER_ID=?";

    /**
     * Same subquery as the delete below, used only to list the IDs for the log before they are
     * removed.
     */
    private static final String SQL_SELECT_ASSOCIATED_DRILL_RENDERS =
        "SELECT RENDER_ID FROM MOB_RENDERS WHERE RENDER_ID IN ( SELECT TARGET_RENDER_ID FROM MOB_DRILLS WHERE DRILL_TYPE = 0 AND SOURCE_RENDER_ID = ? )";

    /**
     * Removes every render that MOB_DRILLS records as a target of the given source render with
     * DRILL_TYPE 0. It reaches only direct targets, one level deep.
     */
    private static final String SQL_DELETE_ASSOCIATED_DRILL_RENDERS =
        "DELETE FROM MOB_RENDERS WHERE RENDER_ID IN ( SELECT TARGET_RENDER_ID FROM MOB_DRILLS WHERE DRILL_TYPE = 0 AND SOURCE_RENDER_ID = ? )";

    /**
     * Base query for getPreviousRenders: it matches on portal item path, user and saved output
     * type, and leaves out DELETED renders. The optional source-code, drill and burst conditions
     * are appended after it, so it ends with a closing parenthesis for those to follow.
     */
    private static final String SQL_GET_PREVIOUS_RENDERS =
        "SELECT MOB_RENDERS.RENDER_ID, MOB_RENDERS.OUTPUT_TYPE_MASK "
      + "FROM MOB_RENDERS INNER JOIN      "
      + "MOB_PORTALITEMS ON MOB_RENDERS.PORTALITEM_ID = MOB_PORTALITEMS.PORTALITEM_ID INNER JOIN      "
      + "MOB_USER_RENDER ON MOB_RENDERS.RENDER_ID = MOB_USER_RENDER.RENDER_ID "
      + "WHERE     (MOB_PORTALITEMS.CM_PATH = ?) AND (MOB_USER_RENDER.USER_ID = ?) AND "
      + "(MOB_RENDERS.SAVED_OUTPUT_TYPE = ?) AND (MOB_RENDERS.STATUS_CODE <> " + RenderState.DELETED.getCode() + ")"; 

    /**
     * Returns a row only when the given user has a MOB_USER_RENDER link to the given render; the
     * selected constant is never read, only whether a row exists.
     */
    private static final String SQL_RENDER_IS_IN_USERS_INBOX =
        "SELECT 1 FROM MOB_RENDERS "
      + "INNER JOIN MOB_USER_RENDER ON MOB_RENDERS.RENDER_ID = MOB_USER_RENDER.RENDER_ID "
      + "WHERE (MOB_USER_RENDER.USER_ID = ?) AND (MOB_RENDERS.RENDER_ID = ?)"; 


    /**
     * Sixteen columns and sixteen placeholders; insertRender binds them in exactly this column
     * order. TABS, HAS_MORE_PAGES and the ID are not supplied here, and RENDER_ID is read back as
     * the generated key.
     */
    public static final String SQL_INSERT_RENDER = 
        "INSERT INTO MOB_RENDERS "
      + "(RENDER_TIME, RENDER_SIZE, STATUS_CODE, SOURCE_CODE, DRILL_PARAMS, PORTALITEM_ID, "
      + "BASE_DOC, SMALL_THUMB, MEDIUM_THUMB, LARGE_THUMB, SAVED_OUTPUT_TYPE, CREATION_TIME, " 
      + "BURST_VALUE, EXECUTION_ID, OUTPUT_TYPE_MASK, PASSPORT) " 
      + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";


    /**
     * Same column layout as SQL_REPORT_RENDERS, but narrowed to one user, one store and an exact
     * drill-parameter string, and to COMPLETE renders only. Callers append the name and ORDER BY
     * clauses after it.
     */
    private static final String SQL_DRILLTARGET_RENDERS =
          "SELECT "
        + "r.RENDER_ID, ur.USER_ID, pi.LABEL, pi.STORE_ID, pi.CM_PATH, pi.SOURCE_PATH, pi.DESCRIPTION, "
        + "r.RENDER_TIME, r.RENDER_SIZE, r.STATUS_CODE, r.DRILL_PARAMS, r.PORTALITEM_ID, r.SOURCE_CODE, "
        + "r.BASE_DOC, r.SMALL_THUMB, r.MEDIUM_THUMB, r.LARGE_THUMB, ur.LAST_VIEWED, pi.PORTALITEM_TYPE, ur.NAME, "
        + "r.SAVED_OUTPUT_TYPE, r.CREATION_TIME, r.BURST_VALUE, r.EXECUTION_ID, r.OUTPUT_TYPE_MASK, r.HAS_MORE_PAGES, r.PASSPORT, r.TABS "
        + "FROM MOB_USER_RENDER ur INNER JOIN MOB_RENDERS r ON ur.RENDER_ID = r.RENDER_ID INNER JOIN MOB_PORTALITEMS pi "
        + "ON r.PORTALITEM_ID = pi.PORTALITEM_ID "
        + "WHERE (ur.USER_ID = ?) AND (pi.STORE_ID = ?) AND (r.DRILL_PARAMS = ?)"
        + "AND ((r.STATUS_CODE = " + RenderState.COMPLETE.getCode() + ") ) "; 
          
    /**
     * Keeps renders whose user link has no name, which getReportRecentRenders treats as recent
     * rather than saved.
     */
    private static final String SQL_REPORT_RENDERS_CLAUSE =
          " AND (ur.NAME IS NULL) "; 

    /**
     * The complement of SQL_REPORT_RENDERS_CLAUSE: only user links carrying a name. Each report
     * query appends one of the two, so a render appears in one list or the other, never both.
     */
    private static final String SQL_REPORT_SAVED_RENDERS_CLAUSE =
          " AND (ur.NAME IS NOT NULL) ";

    /**
     * Starts from the user's MOB_USER_PORTALITEM rows of type 0 rather than from user-render
     * links, so USER_ID comes from urs. The LEFT JOIN keeps renders that have no MOB_USER_RENDER
     * row, in which case LAST_VIEWED and NAME come back NULL. Renders with SOURCE_CODE 4 and any
     * status other than COMPLETE or ERROR are left out.
     */
    private static final String SQL_BROWSE_DASHBOARDS = 
          "SELECT "
        + "r.RENDER_ID, urs.USER_ID, pi.LABEL, pi.STORE_ID, pi.CM_PATH, pi.SOURCE_PATH, pi.DESCRIPTION, "
        + "r.RENDER_TIME, r.RENDER_SIZE, r.STATUS_CODE, r.DRILL_PARAMS, r.PORTALITEM_ID, r.SOURCE_CODE, "
        + "r.BASE_DOC, r.SMALL_THUMB, r.MEDIUM_THUMB, r.LARGE_THUMB, ur.LAST_VIEWED, pi.PORTALITEM_TYPE, ur.NAME, r.SAVED_OUTPUT_TYPE, "
        + " r.CREATION_TIME, r.BURST_VALUE, r.EXECUTION_ID, r.OUTPUT_TYPE_MASK, r.HAS_MORE_PAGES, r.PASSPORT, r.TABS "
        + "FROM MOB_USER_PORTALITEM urs INNER JOIN MOB_PORTALITEMS pi ON urs.PORTALITEM_ID = pi.PORTALITEM_ID "
        + "INNER JOIN MOB_RENDERS r ON r.PORTALITEM_ID = pi.PORTALITEM_ID "
        + "LEFT JOIN MOB_USER_RENDER ur ON ur.RENDER_ID = r.RENDER_ID "
        + "WHERE (urs.USER_ID = ?) AND ((r.STATUS_CODE = " + RenderState.COMPLETE.getCode() + ") OR (r.STATUS_CODE = " + RenderState.ERROR.getCode() + ")) "
        + "AND (urs.USER_PORTALITEM_TYPE = 0) "
        + "AND (r.SOURCE_CODE <> 4) ";

    /**
     * Single-column lookup used by getRenderSize.
     */
    private static final String SQL_RENDER_SIZE =
        "SELECT RENDER_SIZE FROM MOB_RENDERS WHERE RENDER_ID=?"; 

    /**
     * Lists COMPLETE renders for one bound source code, reading only each render's ID and its
     * portal item label.
     */
    private static final String SQL_RENDERS_BY_SOURCE = 
        "SELECT MOB_RENDERS.RENDER_ID, MOB_PORTALITEMS.LABEL FROM  MOB_RENDERS INNER JOIN "
      + "MOB_PORTALITEMS ON MOB_RENDERS.PORTALITEM_ID = MOB_PORTALITEMS.PORTALITEM_ID "
      + "WHERE (MOB_RENDERS.SOURCE_CODE = ?) "
      + "AND (MOB_RENDERS.STATUS_CODE = " + RenderState.COMPLETE.getCode() + ")";
    
    //--------------------------------------------------------------------------
    public IRenderRow[] browseRenders(
            final int userID, final boolean latestVersionsOnly, final List<Integer> supportedOutputFormats) throws CMException {

        // Filled from inside the accumulator callback; declared final so the anonymous class can
        // capture it.
        final List<IRenderRow> renders = new ArrayList<IRenderRow>();

        // The clause order here has no store or name filter, so every qualifying render of the
        // user is returned, newest first. The latestVersionsOnly argument does not change the SQL.
        String sql = SQL_REPORT_RENDERS + SQL_REPORT_RENDERS_ORDER_CLAUSE;
    
        database.executeQuery(sql, new DefaultPreparedStatementParameterizer() {
            public boolean parameterize(PreparedStatement statement) throws Exception {
                int i = 1;
                // The only placeholder in this statement is the user ID.
                statement.setInt(i++, userID);

                return false;
            }
        }, new IResultSetAccumulator() {
            public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception {
                // The row is built first and filtered afterwards in Java, because the
                // output-format test is a bitmask match that the query does not express.
                IRenderRow render = new RenderRow(rs);

                boolean canAdd = false;
                // A format is accepted only when all of its bits are set in the render's mask.
                // Example: mask 6 (binary 110) with format 2 gives 6 & 2 = 2, so the row is added;
                // with format 1 it gives 0, which is not 1, so it is not. One matching format is
                // enough. A format of 0 always matches, and an empty list adds nothing because the
                // loop never sets canAdd.
                if (supportedOutputFormats != null) {
                    for (Integer format : supportedOutputFormats) {
                        if ((render.getIntField(RenderRow.RenderField.OUTPUT_TYPE_MASK) & format) == format) {
                            canAdd = true;
                            break;
                        }
                    }
                } else {
                    // A null format list means no filtering, so every row is kept.
                    canAdd = true;
                }
                
                if (canAdd) {
                    renders.add(render);
                }
                
                // CONTINUE lets the accumulator see every row, not only the first.
                return IResultSetAccumulator.CONTINUE;
            }
        });
        
        try {
            return renders.toArray(new IRenderRow[0]);
        } catch (Exception ex) {
            String details = "error listing renders";
            VM.log(CLASS, 0, details, ex);

            throw new CMException(1128, details, ex);
        }
    }

    //--------------------------------------------------------------------------
    public IRenderRow getDashboard(final int userID) throws CMException {

        // At most one element, because the accumulator stops after the first row.
        final List renders = new ArrayList(1);

        // With the newest-first ordering and the STOP below, the first row read is the most recent
        // COMPLETE or ERROR render reachable through the user's type-0 portal items.
        String sql = SQL_BROWSE_DASHBOARDS + SQL_REPORT_RENDERS_ORDER_CLAUSE;
    
        database.executeQuery(sql, new DefaultPreparedStatementParameterizer() {
            public boolean parameterize(PreparedStatement statement) throws Exception {
                int i = 1;
                statement.setInt(i++, userID);

                return false;
            }
        }, new IResultSetAccumulator() {
            public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception {
                IRenderRow render = new RenderRow(rs);

                renders.add(render);

                // Stops the read after one row, so the list holds at most that single render.
                return IResultSetAccumulator.STOP;
            }
        });

        try {
            // No qualifying render for the user gives null, not an exception.
            if (renders.size() == 0) {
                return null;
            } else {
                return (IRenderRow) renders.get(0);
            }
        } catch (Exception ex) {
            String details = "error listing renders";
            VM.log(CLASS, 0, details, ex);

            throw new CMException(1128, details, ex);
        }
    }

    //--------------------------------------------------------------------------
    public Integer[] getExpiredRenders(final int maxAgeDays) throws CMException {
        // Raw list of Integer render IDs, converted to an array on return.
        final List renders = new ArrayList();

        // A negative age returns an empty array without touching the database. Zero is not caught
        // here; it sets the cutoff to now, which matches every ungrouped render already rendered.
        if (maxAgeDays < 0) {
            return (Integer[]) renders.toArray(new Integer[0]);
        }

        // The cast to long comes before the multiplication because the product passes the int
        // range quickly: 30 days gives 30 * 24 * 3600 * 1000 = 2,592,000,000 ms, which is above
        // Integer.MAX_VALUE (2,147,483,647).
        final long ageMilis = ((long)maxAgeDays) * 24 * 3600 * 1000;

        database.executeQuery(SQL_GET_EXPIRED_RENDERS, new DefaultPreparedStatementParameterizer() {
            public boolean parameterize(PreparedStatement statement) throws Exception {
                int i = 1;

                // The cutoff is computed when the statement is bound. For example, with maxAgeDays
                // 1 every ungrouped render whose RENDER_TIME is 24 hours old or older matches.
                statement.setTimestamp(i++, new Timestamp(System.currentTimeMillis() - ageMilis));

                return false;
            }
        }, new IResultSetAccumulator() {
            public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception {
                int i = 1;

                // Only the first column is selected, so each row yields one render ID.
                Integer renderID = new Integer(rs.getInt(i++));

                renders.add(renderID);

                return IResultSetAccumulator.CONTINUE;
            }
        });

        try {
            return (Integer[]) renders.toArray(new Integer[0]);
        } catch (Exception ex) {
            String details = "error listing renders";
            VM.log(CLASS, 0, details, ex);

            throw new CMException(1128, details, ex);
        }
    }

    //--------------------------------------------------------------------------
    public void deleteRender(final int renderId, int userID) throws CMException {
        try {
            // One parameterizer serves both drill statements because each takes the source render
            // ID as its single placeholder.
            final DefaultPreparedStatementParameterizer associatedDrllRenderersParameters = new DefaultPreparedStatementParameterizer() {
                public boolean parameterize(PreparedStatement statement) throws Exception {
                    int i = 1;
                    statement.setInt(i++, renderId);
                    return false;
                }
             };

             // The extra SELECT runs only when level-0 logging is enabled; it reads the IDs that
             // the following delete is about to remove, so it has to run before that delete.
             if (VM.wouldLog(CLASS, 0)) {
                 final StringBuilder renderIds = new StringBuilder();
                 
                 IResultSetAccumulator accumulator =  new IResultSetAccumulator() {
                     public IResultSetAccumulator.Action accumulate(ResultSet resultSet) throws Exception {
                         // IDs are appended to the builder one after another as they arrive.
                         renderIds.append(resultSet.getInt(1));
                         return IResultSetAccumulator.CONTINUE;
                     }
                 };
                 database.executeQuery(SQL_SELECT_ASSOCIATED_DRILL_RENDERS, associatedDrllRenderersParameters, accumulator);
                 VM.log(CLASS, 0, "Will delete associated renders: " + renderIds.toString());
             }

             // Drill-target renders are deleted before the source render. The committed update is
             // given no table or key column, so no generated key is read back.
             database.executeCommittedUpdate(SQL_DELETE_ASSOCIATED_DRILL_RENDERS, associatedDrllRenderersParameters, null, null);

             // Deletes the render itself by ID. The userID argument is not used in either
             // statement.
             database.executeCommittedUpdate(SQL_DELETE_RENDER_BY_ID, new DefaultPreparedStatementParameterizer() {
                public boolean parameterize(PreparedStatement statement) throws Exception {
                    int i = 1;
                    statement.setInt(i++, renderId);

                    return false;
                }
            }, null, null);

  
        } catch (Exception ex) {
            // An exception from either delete or from the logging query lands here, is logged and
            // is rethrown as CMException 1121.
            String details = "Error deleting render";
            VM.log(CLASS, 0, details, ex);

            throw new CMException(1121, details, ex);
        }
    }

    //--------------------------------------------------------------------------
    public List<IRenderRow> getPreviousRenders(
            final String cmPath, final int userId, final int sourceCode, final String drillParams,
            final String burstValue, final SavedOutputType savedOutputType, List<Integer> withOutputFormats) throws CMException {
        // Each result is a partial RenderRow that carries only RENDERID and OUTPUT_TYPE_MASK.
        final List<IRenderRow> previousRenders = new ArrayList<IRenderRow>();

        String query = SQL_GET_PREVIOUS_RENDERS;
        // A sourceCode of -1 means any source, so no condition and no placeholder is added for it.
        if (sourceCode != -1) {
            query += "AND (MOB_RENDERS.SOURCE_CODE = ?)";
        }
        // A null value becomes IS NULL because a comparison with a NULL parameter never matches in
        // SQL; the same rule applies to burstValue below.
        if (drillParams == null) {
            query += " AND (MOB_RENDERS.DRILL_PARAMS IS NULL)";
        } else {
            query += " AND (MOB_RENDERS.DRILL_PARAMS = ?)";
        }
        if (burstValue == null) {
            query += " AND (MOB_RENDERS.BURST_VALUE IS NULL)";
        } else {
            query += " AND (MOB_RENDERS.BURST_VALUE = ?)";
        }

        database.executeQuery(query, new DefaultPreparedStatementParameterizer() {
            public boolean parameterize(PreparedStatement statement) throws Exception {
                int i = 1;

                // Placeholders are bound in the order their conditions were appended: path, user,
                // saved type, then the optional source, drill and burst values. For example,
                // sourceCode -1, drillParams "x" and burstValue null bind four values: path, user,
                // type and "x". savedOutputType must not be null, since getType is called on it.
                statement.setString(i++, cmPath);
                statement.setInt(i++, userId);
                statement.setInt(i++, savedOutputType.getType());
                if (sourceCode != -1) {
                    statement.setInt(i++, sourceCode);
                }
                if (drillParams != null) {
                    statement.setString(i++, drillParams);
                }
                if (burstValue != null) {
                    statement.setString(i++, burstValue);
                }

                return false;
            }
        }, new IResultSetAccumulator() {
            public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception {
                int i = 1;

                // Column 1 is RENDER_ID and column 2 is OUTPUT_TYPE_MASK, following the SELECT
                // order of SQL_GET_PREVIOUS_RENDERS.
                Integer renderID = new Integer(rs.getInt(i++));

                int outputTypeMask = rs.getInt(i++);

                previousRenders.add(
                    new RenderRow()
                        .setField(RenderRow.RenderField.RENDERID, renderID.intValue())
                        .setField(RenderRow.RenderField.OUTPUT_TYPE_MASK, outputTypeMask));

                return IResultSetAccumulator.CONTINUE;
            }
        });

        return previousRenders;
    }
    
    //--------------------------------------------------------------------------
    public IRenderRow insertRender(final IRenderRow row) throws CMException {
        
        try {
            // A single clock reading serves as both RENDER_TIME and the fallback CREATION_TIME,
            // and is later copied onto the returned row, so all three match exactly.
            final Date now = new Date();

            int id = database.executeCommittedUpdate(SQL_INSERT_RENDER, new DefaultPreparedStatementParameterizer() {
                public boolean parameterize(PreparedStatement statement) throws Exception {
                    int i = 1;

                    Timestamp nowTimeStamp = new Timestamp(now.getTime());
                    
                    // Each call below must keep the position of its column in SQL_INSERT_RENDER;
                    // moving a line shifts every value after it into the wrong column.
                    statement.setTimestamp(i++, nowTimeStamp);
                    statement.setInt(i++, row.getIntField(RenderRow.RenderField.RENDERSIZE));
                    // Every new render is stored as PENDING, whatever status the caller's row
                    // carries.
                    statement.setInt(i++, RenderState.PENDING.getCode());
                    statement.setInt(i++, row.getIntField(RenderRow.RenderField.SOURCECODE));
                    statement.setString(i++, row.getStringField(RenderRow.RenderField.DRILLPARAMS));
                    statement.setInt(i++, row.getIntField(RenderRow.RenderField.PORTALITEM_ID));
                    statement.setString(i++, row.getStringField(RenderRow.RenderField.BASEDOC));
                    statement.setString(i++, row.getStringField(RenderRow.RenderField.SMALL_THUMB));
                    statement.setString(i++, row.getStringField(RenderRow.RenderField.MEDIUM_THUMB));
                    statement.setString(i++, row.getStringField(RenderRow.RenderField.LARGE_THUMB));
                    statement.setInt(i++, row.getSavedOutputType());
                    // A row with no creation time gets the insert time instead, so CREATION_TIME
                    // is never left empty by this method.
                    if (row.getCreationTime() != null) {
                        statement.setTimestamp(i++, new Timestamp(row.getCreationTime().getTime()));
                    } else {
                        statement.setTimestamp(i++, nowTimeStamp);
                    }
                    statement.setString(i++, row.getStringField(RenderRow.RenderField.BURST_VALUE));
                    statement.setString(i++, row.getStringField(RenderRow.RenderField.EXECUTION_ID));
                    statement.setInt(i++, row.getIntField(RenderRow.RenderField.OUTPUT_TYPE_MASK));
                    // The last two arguments name the table and key column, and the int returned
                    // is taken as the new RENDER_ID.
                    statement.setString(i++, row.getStringField(RenderRow.RenderField.PASSPORT));

                    return false;
                }
            }, "MOB_RENDERS", "RENDER_ID");

            // The caller's row object is updated in place to mirror what was stored (time, PENDING
            // status and generated ID) and is then returned as the result.
            row.setRenderTime(now);
            row.setField(RenderRow.RenderField.STATUS, RenderState.PENDING.getCode());
            row.setField(RenderRow.RenderField.RENDERID, id);

            return row;
            
        } catch (Exception ex) {
            String details = "error inserting render";
            VM.log(CLASS, 0, details, ex);

            throw new CMException(1123, details, ex);
        }
    }

    //--------------------------------------------------------------------------
    public IRenderRow insertRender(int outputTypeMask,
            int ownerID, int sourceCode, String drillParams, 
            String burstValue, int portalItemID, 
            String baseDoc, String smallThumb, String mediumThumb, String largeThumb, 
            SavedOutputType savedOutputType, Date creationTime, String execId) throws CMException {

        // Builds a row from the separate arguments with a size of 0 and hands it to
        // insertRender(IRenderRow). OWNER_ID is set on the row, but it is not one of the inserted
        // columns.
        IRenderRow row = new RenderRow()
            .setField(RenderRow.RenderField.OWNER_ID, ownerID)
            .setField(RenderRow.RenderField.RENDERSIZE, 0) // --  <RenderSize> 
            .setField(RenderRow.RenderField.SOURCECODE, sourceCode)
            .setField(RenderRow.RenderField.DRILLPARAMS, drillParams)
            .setField(RenderRow.RenderField.PORTALITEM_ID, portalItemID)
            .setField(RenderRow.RenderField.BASEDOC, baseDoc)
            .setField(RenderRow.RenderField.SMALL_THUMB, smallThumb)
            .setField(RenderRow.RenderField.MEDIUM_THUMB, mediumThumb)
            .setField(RenderRow.RenderField.LARGE_THUMB, largeThumb)
            .setCreationTime(creationTime)
            .setField(RenderRow.RenderField.BURST_VALUE, burstValue)
            .setField(RenderRow.RenderField.EXECUTION_ID, execId)
            .setField(RenderRow.RenderField.OUTPUT_TYPE_MASK, outputTypeMask);

        // With a null savedOutputType the row keeps whatever saved output type RenderRow starts
        // with.
        if (savedOutputType != null) {
            row.setSavedOutputType(savedOutputType.getType());
        }
        
        return insertRender(row);
    }

    //--------------------------------------------------------------------------
    public IRenderRow loadRender(final int renderID) throws CMException {

        try {
            // At most one element, because of the STOP below.
            final List renders = new ArrayList(1);

            database.executeQuery(SQL_LOAD_RENDER, new DefaultPreparedStatementParameterizer() {
                public boolean parameterize(PreparedStatement statement) throws Exception {
                    int i = 1;

                    statement.setInt(i++, renderID);

                    return false;
                }
            }, new IResultSetAccumulator() {
                public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception {
                    int i = 1;

                    // Arguments follow the SELECT order of SQL_LOAD_RENDER. The owner is -1
                    // because this query has no user join. The unlabelled values are, in order:
                    // saved output type, creation time, burst value, has-more-pages, passport,
                    // portal item type, output type mask and tabs.
                    IRenderRow render = new RenderRow(
                            rs.getInt(i++),         // render ID
                            -1,                     // owner ID
                            rs.getString(i++),      // label
                            rs.getString(i++),      // storeID
                            rs.getString(i++),      // path
                            rs.getString(i++),      // source path
                            rs.getString(i++),      // description
                            rs.getTimestamp(i++),   // render time 
                            rs.getInt(i++),         // size
                            rs.getInt(i++),         // SourceCode
                            rs.getString(i++),      // Drill Parameters
                            rs.getInt(i++),         // status
                            rs.getInt(i++),       // PortalItem ID  
                            rs.getString(i++),       // baseDoc 
                            rs.getString(i++),       // smallThumb 
                            rs.getString(i++),       // mediumThumb 
                            rs.getString(i++),       // largeThumb 
                            rs.getInt(i++),
                            rs.getTimestamp(i++),
                            rs.getString(i++),
                            rs.getInt(i++),
                            rs.getString(i++),
                            rs.getInt(i++),
                            rs.getInt(i++),
                            rs.getString(i++));

                    renders.add(render);

                    return IResultSetAccumulator.STOP;
                }
            });


            // An unknown ID gives null rather than an exception.
            if (renders.size() == 0) {
                return null;
            }
            
            return (IRenderRow) renders.get(0);

        } catch (Exception ex) {
            String details = "error loading render";
            VM.log(CLASS, 0, details, ex);

            throw new CMException(1128, details, ex);
        }
    }

    //--------------------------------------------------------------------------
    private boolean addCondition(boolean previous, StringBuilder builder, List<Object> params, String condition, Object value) {
        // Puts a comma before every assignment except the first. Adding the SQL fragment and its
        // value in one step keeps the parameter list in the same order as the placeholders. It
        // always returns true, so once one condition has been added, all later ones are
        // comma-separated.
        if (previous) {
            builder.append(", ");
        }
        builder.append(condition);
        params.add(value);

        return true;
    }
    
    //--------------------------------------------------------------------------
    public void updateRenderRow(final IRenderRow render) throws CMException {
        
        // Holds the bound values in the same order as the SET assignments built alongside it.
        final List<Object> params = new ArrayList<Object>();
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE MOB_RENDERS SET ");

        // Only fields marked as set on the row are written. For example, with only STATUS and
        // RENDERSIZE set the statement becomes UPDATE MOB_RENDERS SET STATUS_CODE = ? ,
        // RENDER_SIZE = ? WHERE RENDER_ID=?. Callers must set at least one field so the SET list
        // is not empty.
        boolean previous = false;
        if (render.isSet(RenderRow.RenderField.BASEDOC)) {
            previous = addCondition(previous, builder, params, "BASE_DOC = ? ", render.getStringField(RenderRow.RenderField.BASEDOC));
        }
        if (render.isSet(RenderRow.RenderField.BURST_VALUE)) {
            previous = addCondition(previous, builder, params, "BURST_VALUE = ? ", render.getStringField(RenderRow.RenderField.BURST_VALUE));
        }
        // Creation time and saved output type are chosen by value rather than by isSet: a null
        // time and a saved type of -1 are treated as not set.
        if (render.getCreationTime() != null) {
            previous = addCondition(previous, builder, params, "CREATION_TIME = ? ", new Timestamp(render.getCreationTime().getTime()));
        }
        if (render.isSet(RenderRow.RenderField.DRILLPARAMS)) {
            previous = addCondition(previous, builder, params, "DRILL_PARAMS = ? ", render.getStringField(RenderRow.RenderField.DRILLPARAMS));
        }
        if (render.isSet(RenderRow.RenderField.EXECUTION_ID)) {
            previous = addCondition(previous, builder, params, "EXECUTION_ID = ? ", render.getStringField(RenderRow.RenderField.EXECUTION_ID));
        }
        if (render.isSet(RenderRow.RenderField.STATUS)) {
            previous = addCondition(previous, builder, params, "STATUS_CODE = ? ", render.getIntField(RenderRow.RenderField.STATUS));
        }
        if (render.isSet(RenderRow.RenderField.LARGE_THUMB)) {
            previous = addCondition(previous, builder, params, "LARGE_THUMB = ? ", render.getStringField(RenderRow.RenderField.LARGE_THUMB));
        }
        if (render.isSet(RenderRow.RenderField.MEDIUM_THUMB)) {
            previous = addCondition(previous, builder, params, "MEDIUM_THUMB = ? ", render.getStringField(RenderRow.RenderField.MEDIUM_THUMB));
        }
        if (render.isSet(RenderRow.RenderField.SMALL_THUMB)) {
            previous = addCondition(previous, builder, params, "SMALL_THUMB = ? ", render.getStringField(RenderRow.RenderField.SMALL_THUMB));
        }
        if (render.isSet(RenderRow.RenderField.OUTPUT_TYPE_MASK)) {
            previous = addCondition(previous, builder, params, "OUTPUT_TYPE_MASK = ? ", render.getIntField(RenderRow.RenderField.OUTPUT_TYPE_MASK));
        }
        if (render.isSet(RenderRow.RenderField.HAS_MORE_PAGES)) {
            // The boolean is stored as the Integer 1 or 0, because the binder below accepts only
            // String, Integer and Timestamp values.
            previous = addCondition(previous, builder, params, "HAS_MORE_PAGES = ? ", render.getBooleanField(RenderRow.RenderField.HAS_MORE_PAGES)?1:0);
        }
        if (render.isSet(RenderRow.RenderField.PASSPORT)) {
            previous = addCondition(previous, builder, params, "PASSPORT = ? ", render.getStringField(RenderRow.RenderField.PASSPORT));
        }
        if (render.isSet(RenderRow.RenderField.PORTALITEM_ID)) {
            previous = addCondition(previous, builder, params, "PORTALITEM_ID = ? ", render.getIntField(RenderRow.RenderField.PORTALITEM_ID));
        }
        if (render.isSet(RenderRow.RenderField.RENDERSIZE)) {
            previous = addCondition(previous, builder, params, "RENDER_SIZE = ? ", render.getIntField(RenderRow.RenderField.RENDERSIZE));
        }
        if (render.isSet(RenderRow.RenderField.SOURCECODE)) {
            previous = addCondition(previous, builder, params, "SOURCE_CODE = ? ", render.getIntField(RenderRow.RenderField.SOURCECODE));
        }
        if (render.getSavedOutputType() != -1) {
            previous = addCondition(previous, builder, params, "SAVED_OUTPUT_TYPE = ? ", render.getSavedOutputType());
        }
        // The tab list is serialized to JSON for the TABS column. A serialization failure is
        // rethrown unchecked before any SQL runs, keeping only the message text.
        if (render.isSet(RenderRow.RenderField.TAB_INFO)) {
            try {
                String tabJson = TabInfoHelper.getTabInfoAsJson(render.getTabInfoList());
                previous = addCondition(previous, builder, params, "TABS = ? ", tabJson);
            } catch (Exception ex) {
                throw new RuntimeException("problem generating tab info json - " + ex.getMessage());
            }
        }
        
        // The render ID is bound after all SET values, so it always takes the last placeholder.
        builder.append("WHERE RENDER_ID=?");

        try {
            // -- only the fields that are set on the row are written
            database.executeUpdate(builder.toString(), new DefaultPreparedStatementParameterizer() {
                public boolean parameterize(PreparedStatement statement) throws Exception {
                    int i = 1;
                    // Each value is bound according to its runtime type; any other type stops the
                    // update with a RuntimeException.
                    for (Object param : params) {
                        if (param instanceof String) {
                            statement.setString(i++, (String)param);
                        } else if (param instanceof Integer) {
                            statement.setInt(i++, (Integer)param);
                        } else if (param instanceof Timestamp) {
                            statement.setTimestamp(i++, (Timestamp)param);
                        } else  {
                            throw new RuntimeException("Unsupported parameter type: " + param.getClass());
                        }
                    }
                    statement.setInt(i++, render.getIntField(RenderRow.RenderField.RENDERID));

                    return false;
                }
            }, null, null);
    
        } catch (Exception ex) {
            // The generated SQL is included in the message so the logged error shows which columns
            // were being written.
            String details = "error updating render - SQL:" + builder.toString();
            VM.log(CLASS, 0, details, ex);

            throw new CMException(1121, details, ex);
        }
    }

    //--------------------------------------------------------------------------
    public boolean renderIsInUsersInbox(final int renderID, final int userID) throws CMException {
        try {
            // A one-element array lets the anonymous accumulator change the result, since a
            // captured local must itself stay final.
            final boolean[] found = {false};

            database.executeQuery(SQL_RENDER_IS_IN_USERS_INBOX, new DefaultPreparedStatementParameterizer() {
                public boolean parameterize(PreparedStatement statement) throws Exception {
                    int i = 1;

                    // The user is bound first, then the render, following the placeholder order in
                    // SQL_RENDER_IS_IN_USERS_INBOX.
                    statement.setInt(i++, userID);
                    statement.setInt(i++, renderID);

                    return false;
                }
            }, new IResultSetAccumulator() {
                public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception {
                    // Any row proves the link exists, so reading stops at the first one.
                    found[0] = true;
                    return IResultSetAccumulator.STOP;
                }
            });

            return found[0];

        } catch (Exception ex) {
            String details = "Error querying for render ownership";
            VM.log(CLASS, 0, details, ex);

            throw new CMException(1128, details, ex);
        }
    }

    //--------------------------------------------------------------
    public List<RenderStatus> findRenderStatusByRenderId(int renderId) throws CMException {
        
        // Holds one status when the render exists and none when it does not; it is never null.
        List<RenderStatus> statuses = new ArrayList<RenderStatus>();
        
        try {
            
            // Reuses loadRender, so the status, render time and label come from the same
            // single-row read.
            IRenderRow render = this.loadRender(renderId);
            if (null != render) {
                RenderState state = RenderState.parse(render.getIntField(RenderRow.RenderField.STATUS));
                RenderStatus status = new RenderStatus(
                        renderId, 
                        state, 
                        render.getRenderTime(),
                        render.getDisplayableLabel());
                statuses.add(status);
            }
            
        } catch (Exception ex) {
            String details = "Error loading record";
            VM.log(CLASS, 0, details, ex);

            throw new CMException(1120, details, ex);
        }
        
        return statuses;
    }

    //--------------------------------------------------------------------------
    public void setRenderLastViewed(final int renderID, final int userID) throws CMException {
        // The underlying call takes the user ID first and the render ID second, the reverse of
        // this method's own parameter order.
        userRenderDAO.setLastViewed(userID, renderID);
    }

    //--------------------------------------------------------------------------
    public IRenderRow[] getReportRecentRenders(final int userID, final String storeID) throws CMException {

        // Clauses are appended in WHERE order: the store filter, then the unnamed-only filter,
        // then ORDER BY. Only the user and store placeholders are bound.
        String sql = SQL_REPORT_RENDERS 
                   + SQL_REPORT_RENDERS_STOREID_CLAUSE
                   + SQL_REPORT_RENDERS_CLAUSE 
                   + SQL_REPORT_RENDERS_ORDER_CLAUSE;

        return getReportRenders(sql, userID, storeID);
    }

    //--------------------------------------------------------------------------
    public IRenderRow getLatestDrillTargetRender(final int userID, final String storeID, final String drillParams) throws CMException {

        // The drill-target query already filters on user, store and drill parameters; the appended
        // clauses keep only unnamed user links and put the newest first.
        String sql = SQL_DRILLTARGET_RENDERS
                   + SQL_REPORT_RENDERS_CLAUSE 
                   + SQL_REPORT_RENDERS_ORDER_CLAUSE;

        final List renders = new ArrayList(1);
        database.executeQuery(sql, new DefaultPreparedStatementParameterizer() {
            public boolean parameterize(PreparedStatement statement) throws Exception {
                int i = 1;
                
                statement.setInt(i++, userID);
                statement.setString(i++, storeID);
                // Binding follows the three placeholders in SQL_DRILLTARGET_RENDERS: user, store,
                // then the exact drill-parameter string.
                statement.setString(i++, drillParams);

                return false;
            }
        }, new IResultSetAccumulator() {
            public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception {
                IRenderRow render = new RenderRow(rs);
                renders.add(render);
               
                // Stopping after the first newest-first row is what makes this the latest matching
                // render.
                return IResultSetAccumulator.STOP;
            }
        });

        try {
            // The list holds either no rows or one row, because of the STOP above; when no
            // COMPLETE render matches, the method returns null.
            if (renders.size() != 1) {
                return null;
            } else {
                return (IRenderRow) renders.get(0);
            }
        } catch (Exception ex) {
            String details = "error listing renders";
            VM.log(CLASS, 0, details, ex);

            throw new CMException(1128, details, ex);
        }
    }
    
    //--------------------------------------------------------------------------
    public IRenderRow[] getReportSavedRenders(final int userID, final String storeID) throws CMException {

        // Same clause order as getReportRecentRenders, but keeping only named user links.
        String sql = SQL_REPORT_RENDERS 
                   + SQL_REPORT_RENDERS_STOREID_CLAUSE
                   + SQL_REPORT_SAVED_RENDERS_CLAUSE 
                   + SQL_REPORT_RENDERS_ORDER_CLAUSE;

        return getReportRenders(sql, userID, storeID);
    }

    //--------------------------------------------------------------------------
    private IRenderRow[] getReportRenders(final String sql, final int userID, final String storeID) throws CMException {
        // Shared by both report listings. The SQL passed in must contain exactly two placeholders,
        // user ID then store ID, which is the case for SQL_REPORT_RENDERS followed by the store
        // clause.
        final List renders = new ArrayList();

        database.executeQuery(sql, new DefaultPreparedStatementParameterizer() {
            public boolean parameterize(PreparedStatement statement) throws Exception {
                int i = 1;
                statement.setInt(i++, userID);
                statement.setString(i++, storeID);

                return false;
            }
        }, new IResultSetAccumulator() {
            public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception {
                IRenderRow render = new RenderRow(rs);
                renders.add(render);

                // Every matching row is kept, in the newest-first order of the appended ORDER BY.
                return IResultSetAccumulator.CONTINUE;
            }
        });
        try {
            return (IRenderRow[]) renders.toArray(new IRenderRow[0]);
        } catch (Exception ex) {
            String details = "error listing renders";
            VM.log(CLASS, 0, details, ex);

            throw new CMException(1128, details, ex);
        }
    }

    //--------------------------------------------------------------------------
    public int getRenderSize(final int renderID) throws CMException {

        try {
            // At most one element, because of the STOP below.
            List sizes = new ArrayList(1);

            database.executeQuery(SQL_RENDER_SIZE, new DefaultPreparedStatementParameterizer() {
                public boolean parameterize(PreparedStatement statement) throws Exception {
                    int i = 1;
                    statement.setInt(i++, renderID);

                    return false;
                }
            }, new IResultSetAccumulator() {
                public IResultSetAccumulator.Action accumulate(ResultSet resultSet) throws Exception {
                    int i = 1;
                    sizes.add(new Integer(resultSet.getInt(i++)));
                    
                    return IResultSetAccumulator.STOP;
                }
            });
            
            // -1 means no render with that ID exists; a stored size of 0 is returned as 0.
            if (sizes.size() == 0) {
                return -1;
            }
            
            return ((Integer) sizes.get(0)).intValue();
            
        } catch (Exception ex) {
            
            // Unlike the other methods, this failure is rethrown without being logged first.
            throw new CMException(1120, "Problem getting render size for renderID: " + renderID, ex);
        }
    }

    //--------------------------------------------------------------------------
    public IRenderRow[] getRendersBySource(final int sourceID) throws CMException {
        // Each result is a partial row that carries only the render ID and the portal item label.
        final List<IRenderRow> renders = new ArrayList<IRenderRow>();

        database.executeQuery(SQL_RENDERS_BY_SOURCE, new DefaultPreparedStatementParameterizer() {
            public boolean parameterize(PreparedStatement statement) throws Exception {
                 int i = 1;
                 statement.setInt(i++, sourceID);

                 return false;
            }
        }, new IResultSetAccumulator() {
            public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception {
                int i = 1;
                // Column 1 is RENDER_ID and column 2 is the label, following the SELECT order of
                // SQL_RENDERS_BY_SOURCE.
                IRenderRow render = new RenderRow()
                    .setField(RenderRow.RenderField.RENDERID, rs.getInt(i++))
                    .setField(RenderRow.RenderField.LABEL, rs.getString(i++));
                renders.add(render);

                return IResultSetAccumulator.CONTINUE;
            }
        });

        try {
            // Only COMPLETE renders reach this list; an unknown source code gives an empty array,
            // not null.
            return renders.toArray(new IRenderRow[0]);
        } catch (Exception ex) {
            String details = "error retrieving renders by source";
            VM.log(CLASS, 0, details, ex);

            throw new CMException(1128, details, ex);
        }
    }
}
