/*
 * Stores and looks up drill links between two render IDs in the MOB_DRILLS table, using the shared
 * ISQLDatabase passed to the constructor. Each method binds its values positionally in an
 * anonymous parameterizer. Lookups gather rows through a result-set accumulator into a local list.
 * Any exception is logged through VM.log and rethrown as a CMException that carries a numeric code
 * and a message.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.VM;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class SQLDrillDAO implements IDrillDAO
{
	private static final Class CLASS = SQLDrillDAO.class;

	
	/**
	 * The four placeholders are bound by insertDrill in this column order, so reordering the
	 * columns here means reordering the setInt/setString calls too.
	 */
	private static final String SQL_INSERT_DRILL = "INSERT INTO MOB_DRILLS (SOURCE_RENDER_ID, TARGET_RENDER_ID, DRILL_CONTEXT, DRILL_TYPE) VALUES (?, ?, ?, ?)";
	private static final String SQL_GET_DRILLS   = "SELECT SOURCE_RENDER_ID, TARGET_RENDER_ID, DRILL_CONTEXT, DRILL_TYPE FROM MOB_DRILLS WHERE SOURCE_RENDER_ID=? AND DRILL_TYPE=?";


	private final ISQLDatabase database;
	
	
	public SQLDrillDAO(ISQLDatabase database)
	{
		this.database = database;
	}

	
	@Override
	public void insertDrill(final int sourceRenderID, final int targetRenderID, final String drillContext, final int drillType) throws CMException
	{
		try
		{
			// No table name or key column is passed, and the int this call returns is ignored,
			// because a drill row needs no generated ID.
			database.executeUpdate(SQL_INSERT_DRILL, new DefaultPreparedStatementParameterizer()
			{
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception
				{
					int i = 1;
					
					statement.setInt(i++, sourceRenderID);
					statement.setInt(i++, targetRenderID);
					// The value is bound as a parameter, so single quotes are stored as given;
					// readers of DRILL_CONTEXT see "it's" for "it's".
					statement.setString(i++, drillContext);
					statement.setInt(i++, drillType);
					
					return false;
				}
			}, null, null);
		}
		catch(Exception ex)
		{
			// The same message is both logged and wrapped, so the CMException code 1123 is what
			// callers can branch on.
			String details = "error inserting drill";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1123, details, ex);
		}
	}
	
	
	/**
	 * Filters on both source render and drill type, and returns a single DrillRow or null; one
	 * DrillRow is built for every matching row even though only one is returned.
	 */
	@Override
	public DrillRow getDrills(final int sourceRenderID, final int drillType) throws CMException
	{
		try
		{
			final List drills = new ArrayList(1);

			database.executeQuery(SQL_GET_DRILLS, new DefaultPreparedStatementParameterizer()
			{
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception
				{
					int i = 1;
					
					statement.setInt(i++, sourceRenderID);
					statement.setInt(i++, drillType);
					
					return false;
				}
			}, 
			new IResultSetAccumulator()
			{
				@Override
				public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception
				{
					// DrillRow reads the current row itself, so its column expectations must match
					// the SELECT list in SQL_GET_DRILLS.
					DrillRow pi = new DrillRow(rs);
					
					drills.add(pi);
					
					return IResultSetAccumulator.CONTINUE;
				}
			});	
			
			if (drills.size() == 0)
				return null;
			
			// The query has no ORDER BY, so with several matches the row returned is whichever the
			// database yields first.
			return (DrillRow) drills.get(0);
		}
		catch(Exception ex)
		{
			String details = "error loading drills for render "+sourceRenderID;
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1128, details, ex);
		}
	}

}
