/*
 * Stores and reads the mapping between render IDs and group IDs in MOB_RENDERS_BY_GROUP through
 * the ISQLDatabase passed in. Each method builds its SQL text with one "?" per list element, binds
 * the values in an anonymous parameterizer, and hands both to the database. Queries turn rows into
 * RenderRow objects in an accumulator that collects them into a result local to the call.
 * insertRenderToGroupMapping first calls deleteRendersForGroups and then batch-inserts the new
 * rows.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class SQLRenderGroupDAO implements IRenderGroupDAO {

	private ISQLDatabase m_database;


	public SQLRenderGroupDAO(ISQLDatabase database) {
		m_database = database;
	}


	/**
	 * Returns each render mapped to any of the given groups, joined with its portal item label.
	 * DISTINCT keeps a render mapped to two requested groups from appearing twice.
	 */
	public List<IRenderRow> getRendersForGroup(final List<String> groups)
	throws CMException  {

		StringBuilder builder = new StringBuilder();
		builder.append("SELECT DISTINCT MOB_RENDERS_BY_GROUP.RENDER_ID, MOB_RENDERS.PORTALITEM_ID, MOB_PORTALITEMS.LABEL FROM MOB_RENDERS_BY_GROUP");
		builder.append(" INNER JOIN MOB_RENDERS ON MOB_RENDERS_BY_GROUP.RENDER_ID = MOB_RENDERS.RENDER_ID");
		builder.append(" INNER JOIN MOB_PORTALITEMS ON MOB_RENDERS.PORTALITEM_ID =  MOB_PORTALITEMS.PORTALITEM_ID");
		// One placeholder per group, so groups [A, B, C] gives "in (?, ?, ?)". The parameterizer
		// below must bind the same count, in the same order.
		builder.append(" WHERE GROUP_ID in (");
		for (int i = 0;i < groups.size();i++) {
			if (i > 0) builder.append(", ");
			builder.append("?");
		}
		builder.append(")");

		final List<IRenderRow> res = new ArrayList<IRenderRow>();

		m_database.executeQuery(
				builder.toString(),
				new DefaultPreparedStatementParameterizer() {
					public boolean parameterize(PreparedStatement statement)
							throws Exception {

						int param = 1;
						for (int i = 0;i < groups.size();i++) {
							statement.setString(param, groups.get(i));
							param++;
						}
						return false;
					}
				},
				new IResultSetAccumulator() {
					public Action accumulate(ResultSet resultSet)
							throws Exception {

						RenderRow row = new RenderRow();
						// Column indexes 1 to 3 follow the SELECT order: render ID, portal item
						// ID, label.
						row.setField(RenderRow.RenderField.RENDERID, resultSet.getInt(1));
						row.setField(RenderRow.RenderField.PORTALITEM_ID, resultSet.getInt(2));
						row.setField(RenderRow.RenderField.LABEL, resultSet.getString(3));

						res.add(row);

						return CONTINUE;
					}
				});

		return res;
	}


	/**
	 * Removes every group mapping for the given render IDs with one DELETE whose IN list matches
	 * the array length.
	 */
	public void deleteRenderGrouping(final int[] renderID)
			throws CMException {

		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM MOB_RENDERS_BY_GROUP WHERE RENDER_ID IN (");
		for (int i = 0;i < renderID.length;i++) {
			if (i > 0) sql.append(", ");
			sql.append("?");
		}
		sql.append(")");

		m_database.executeCommittedUpdate(
				sql.toString(),
				new DefaultPreparedStatementParameterizer() {
					public boolean parameterize(PreparedStatement statement)
							throws Exception {
						for (int i = 0;i < renderID.length;i++) {
							// JDBC parameters are 1-based, so array element i binds to placeholder
							// i+1.
							statement.setInt(i+1, renderID[i]);
						}
						return false;
					}
				},
				null,
				null);
	}

	/**
	 * Removes all mappings of the given groups, whatever render they point to.
	 */
	public void deleteRendersForGroups(final List<String> groups)
			throws CMException {

		StringBuffer sql = new StringBuffer();
		sql.append("DELETE FROM MOB_RENDERS_BY_GROUP WHERE GROUP_ID IN (");
		for (int i = 0;i < groups.size();i++) {
			if (i > 0) sql.append(", ");
			sql.append("?");
		}
		sql.append(")");

		m_database.executeCommittedUpdate(
				sql.toString(),
				new DefaultPreparedStatementParameterizer() {
					public boolean parameterize(PreparedStatement statement)
							throws Exception {
						int param = 1;
						for (int i = 0;i < groups.size();i++) {
							statement.setString(param, groups.get(i));
							param++;
						}
						return false;
					}
				},
				null,
				null);
	}



	public void insertRenderToGroupMapping(final int renderID, final List<String> groups)
			throws CMException {


		// Clearing the groups first leaves each listed group mapped only to renderID once the
		// inserts finish.
		deleteRendersForGroups(groups);

		StringBuffer sql = new StringBuffer();
		sql.append("INSERT INTO MOB_RENDERS_BY_GROUP (RENDER_ID, GROUP_ID");
		sql.append(") VALUES (?, ?");
		sql.append(")");

		m_database.executeCommittedInsert(
				sql.toString(),
				new DefaultPreparedStatementParameterizer() {
					// Index of the next group to bind; it advances across repeated parameterize
					// calls in batch mode.
					private int current = 0;

					public boolean useBatch() {
						return true;
					}

					// Binds one (renderID, group) row per call and returns true while groups
					// remain. For groups [A, B], the first call binds A and returns true, and the
					// second binds B and returns false.
					public boolean parameterize(PreparedStatement statement) throws Exception {
						int i = 1;
						statement.setInt(i++, renderID);
						statement.setString(i++, groups.get(current));
						current++;
						if (current == groups.size()) {
							return false;
						}
						return true;
					}});
	}


	/**
	 * Maps each group ID to a render row. Later rows for the same group replace earlier ones, so
	 * only one render per group survives. The LinkedHashMap keeps the order in which each group
	 * was first seen.
	 */
	public LinkedHashMap<String, IRenderRow> getGroupToRenders()
			throws CMException {

		StringBuilder builder = new StringBuilder();
		builder.append("SELECT MOB_RENDERS_BY_GROUP.GROUP_ID, MOB_RENDERS_BY_GROUP.RENDER_ID, MOB_RENDERS.PORTALITEM_ID, MOB_PORTALITEMS.LABEL FROM MOB_RENDERS_BY_GROUP");
		builder.append(" INNER JOIN MOB_RENDERS ON MOB_RENDERS_BY_GROUP.RENDER_ID = MOB_RENDERS.RENDER_ID");
		builder.append(" INNER JOIN MOB_PORTALITEMS ON MOB_RENDERS.PORTALITEM_ID =  MOB_PORTALITEMS.PORTALITEM_ID");

		final LinkedHashMap<String, IRenderRow> res = new LinkedHashMap<String, IRenderRow>();

		m_database.executeQuery(
				builder.toString(),
				new IResultSetAccumulator() {
					public Action accumulate(ResultSet resultSet)
							throws Exception {

						String groupID = resultSet.getString(1);

						RenderRow row = new RenderRow();
						row.setField(RenderRow.RenderField.RENDERID, resultSet.getInt(2));
						row.setField(RenderRow.RenderField.PORTALITEM_ID, resultSet.getInt(3));
						row.setField(RenderRow.RenderField.LABEL, resultSet.getString(4));

						// put on an existing key overwrites the value but keeps that key's
						// original position.
						res.put(groupID, row);

						return CONTINUE;
					}
				});

		return res;
	}

}
