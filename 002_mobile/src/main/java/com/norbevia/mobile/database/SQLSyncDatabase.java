package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.VM;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Vector;

/**
 * SQL implementation of the sync database.
 */
public class SQLSyncDatabase implements ISyncDatabase {
	private final Class CLASS = SQLSyncDatabase.class;

	private static final String SQL_COUNT_PENDING_REPORTS =
		"SELECT COUNT(MOB_RENDERS.RENDER_SIZE) "
		+ "FROM MOB_RENDERS "
		+ "INNER JOIN MOB_USER_RENDER ON MOB_RENDERS.RENDER_ID = MOB_USER_RENDER.RENDER_ID "
		+ "WHERE (MOB_USER_RENDER.USER_ID = ?) "
		+ "AND (MOB_RENDERS.RENDER_SIZE = 0)";

	private final ISQLDatabase database;


	public SQLSyncDatabase(ISQLDatabase database) {
		this.database = database;
	}


	public boolean userHasPendingRenders(final int userID) throws CMException {

		// Single-element arrays let the anonymous accumulator write results the enclosing method
		// reads afterwards.
		final int[] count = { -1 };
		final boolean[] processed = { false };

		IResultSetAccumulator accumulator = new IResultSetAccumulator() {
			public Action accumulate(ResultSet resultSet) throws Exception {

				count[0] = resultSet.getInt(1);

				// mark that we successfully get our result,
				// otherwise we throw CMExceptions if sql
				// returns no rows.
				processed[0] = true;

				// COUNT returns a single row, so reading stops after it.
				return STOP;
			}
		};

		try {
			database.executeQuery(
					SQL_COUNT_PENDING_REPORTS,
					new DefaultPreparedStatementParameterizer() {
						public boolean parameterize(PreparedStatement statement) throws Exception {

							int i = 1;
							statement.setInt(i++, userID);
							return false;
						}
					},
					accumulator);

			if (!processed[0]) {

				String details = "failed to read count of pending renders";

				VM.log(
						CLASS,
						0,
						details);

				throw new CMException(1120, details);
			}
			// Only a positive count of zero-size renders counts as pending.
			if (count[0] <= 0) {
				return false;
			}

			VM.log(
					CLASS,
					2,
					"user " + userID + " still has " + count[0] + " pending reports");
			return true;
		}
		catch (Exception ex) {

			String details = "failed to read pending renders count";

			VM.log(
					CLASS,
					0,
					details,
					ex);

			throw new CMException(1120, details, ex);
		}
	}


	public SyncResultSet getAddedRenders(Connection connection, int userID, int beginRenderID, int endRenderID) throws CMException {
		return getRendersResultSetCommon(connection, userID, beginRenderID, endRenderID, false);
	}


	public SyncRecentRenders getRecentRenders(Connection connection, int userID, int beginRenderID, int endRenderID, int maxVersions) throws CMException {

		// Deleted renders are excluded via the false flag; rows come back ordered by RENDER_ID.
		SyncResultSet rs = getRendersResultSetCommon(connection, userID, beginRenderID, endRenderID, false);

		Vector renders = new Vector();

		try {
			while (rs.resultSet.next()) {
				IRenderRow renderRow = new RenderRow(rs.resultSet);
				renders.addElement(renderRow);
			}
		}
		catch (SQLException ex) {
			throw new CMException(1120, "failed to determine recent renders", ex);
		}
		finally {
			// Both resources are closed even if reading fails; close errors are ignored so they
			// cannot hide the original exception.
			try {
				rs.resultSet.close();
			}
			catch (SQLException e) {}
			try {
				rs.statement.close();
			}
			catch (SQLException e) {}
			rs = null;
		}

		HashMap reportCounts = new HashMap();
		Vector newRenders = new Vector();
		Vector oldRenders = new Vector();

		// Walks from the highest render ID down, so the newest maxVersions renders of each store
		// ID count as new. With maxVersions 2 and renders 5, 7, 9 of one store, 9 and 7 are new
		// and 5 is old.
		for (int i = renders.size() - 1; i >= 0; i--) {
			IRenderRow renderRow = (IRenderRow) renders.elementAt(i);
			String storeID = renderRow.getStringField(RenderRow.RenderField.STOREID);
			int count;
			if (reportCounts.containsKey(storeID)) {
				count = ((Integer) reportCounts.get(storeID)).intValue();
			}
			else {
				count = 0;
			}
			count++;
			reportCounts.put(storeID, new Integer(count));
			if (count <= maxVersions) {
				// Inserting at index 0 keeps both lists in ascending RENDER_ID order.
				newRenders.insertElementAt(renderRow, 0);
			}
			else {
				oldRenders.insertElementAt(renderRow, 0);
			}
		}

		SyncRecentRenders rc = new SyncRecentRenders();
		rc.newRenders = (IRenderRow[]) newRenders.toArray(new IRenderRow[0]);
		rc.oldRenders = (IRenderRow[]) oldRenders.toArray(new IRenderRow[0]);

		return rc;
	}

	
	public byte[] getBlobBytes(ResultSet rs, int column) throws SQLException {
		return database.getBlobBytes(rs, column);
	}

	/**
	 * Get back a record set of renders that are available for the specified user.
	 *
	 *@param connection The connection to get the statement from
	 *@param userID The user ID of the user to retrieve renders for.
	 */
	private SyncResultSet getRendersResultSetCommon(Connection connection, int userID, int beginRenderID, int endRenderID, boolean isDeleted) throws CMException {

		StringBuffer sql = new StringBuffer();
		sql.append("SELECT MOB_RENDERS.RENDER_ID, MOB_USER_RENDER.USER_ID, MOB_PORTALITEMS.LABEL, MOB_PORTALITEMS.STORE_ID, ");
		sql.append("MOB_PORTALITEMS.CM_PATH, MOB_PORTALITEMS.SOURCE_PATH, MOB_PORTALITEMS.DESCRIPTION, MOB_RENDERS.RENDER_TIME, ");
		sql.append("MOB_RENDERS.RENDER_SIZE, MOB_RENDERS.STATUS_CODE, MOB_RENDERS.DRILL_PARAMS, MOB_RENDERS.PORTALITEM_ID, ");
		sql.append("MOB_RENDERS.SOURCE_CODE, MOB_RENDERS.BASE_DOC, MOB_RENDERS.SMALL_THUMB, MOB_RENDERS.MEDIUM_THUMB, ");
		sql.append("MOB_RENDERS.LARGE_THUMB, MOB_USER_RENDER.LAST_VIEWED, MOB_PORTALITEMS.PORTALITEM_TYPE, MOB_USER_RENDER.NAME,");
		sql.append("MOB_RENDERS.SAVED_OUTPUT_TYPE, MOB_RENDERS.CREATION_TIME, MOB_RENDERS.BURST_VALUE, MOB_RENDERS.EXECUTION_ID, ");
		sql.append(" MOB_RENDERS.OUTPUT_TYPE_MASK, MOB_RENDERS.HAS_MORE_PAGES, MOB_RENDERS.PASSPORT, MOB_RENDERS.TABS ");

		sql.append("FROM MOB_RENDERS INNER JOIN ");
		sql.append("MOB_USER_RENDER ON MOB_RENDERS.RENDER_ID = MOB_USER_RENDER.RENDER_ID INNER JOIN ");
		sql.append("MOB_PORTALITEMS ON MOB_RENDERS.PORTALITEM_ID = MOB_PORTALITEMS.PORTALITEM_ID");

		sql.append(" where");
		// userID is an int, so concatenating it straight into the SQL cannot inject text.
		sql.append(" MOB_USER_RENDER.USER_ID=" + userID);

		// the render ID condition is empty when neither limit is given
		String renderClause = buildRenderWhereClause("", beginRenderID, endRenderID);
		if (renderClause.length() > 0) {
			sql.append(" and ");
			sql.append(renderClause);
		}

		sql.append(" order by MOB_RENDERS.RENDER_ID");

		// The caller owns the returned result set and statement and must close both.
		SyncResultSet rc = database.createScrollableResultSet(connection, sql.toString());

		return rc;
	}

	/**
	 * Build the part of the "where" clause that deals with renderID.
	 *
	 *@param tableNamePrefix A table name prefix (must end in dot) or and empty string.
	 *@param beginRenderID The initial render ID or -1 if there is no initial limit (such as for a full sync).
	 *@param endRenderID The ending render ID or -1 if there is no ending limit.
	 */
	private String buildRenderWhereClause(String tableNamePrefix, int beginRenderID, int endRenderID) throws CMException {

		String sql;

		if (beginRenderID < 0) {

			if (endRenderID < 0) {

				// No limits on either side.
				sql = "";
			}
			else {

				sql = CMStringHelper.formatString("{1}MOB_RENDERS.RENDER_ID < {2}", new String[] {
						tableNamePrefix,
						Integer.toString(endRenderID)
				});
			}
		}
		else { // We have a beginning ID

			if (endRenderID < 0) { // no ending ID

				sql = CMStringHelper.formatString("{1}MOB_RENDERS.RENDER_ID >= {2}", new String[] {
						tableNamePrefix,
						Integer.toString(beginRenderID)
				});
			}
			else { // both end ID and start ID specified

				sql = CMStringHelper.formatString("({1}MOB_RENDERS.RENDER_ID >= {2} AND {1}MOB_RENDERS.RENDER_ID < {3})", new String[] {
						tableNamePrefix,
						Integer.toString(beginRenderID),
						Integer.toString(endRenderID)
				});
			}
		}

		return sql;
	}
}
