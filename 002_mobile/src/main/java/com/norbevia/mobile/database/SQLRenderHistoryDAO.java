package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.sql.PreparedStatement;

public class SQLRenderHistoryDAO implements IRenderHistoryDAO {

	/**
	 * Logs are attributed to SQLHistoryDAO.class, not this class.
	 */
	private static final Class CLASS = SQLHistoryDAO.class;

	private final ISQLDatabase database;

	private static final String TABLE = "MOB_RENDER_HISTORY";


	private static final String INSERT =
		"INSERT INTO MOB_RENDER_HISTORY( RENDER_ID,HISTORY_ID) VALUES(?, ?)";

	private static final String DELETE =
		"DELETE FROM MOB_RENDER_HISTORY WHERE HISTORY_ID = ?";

	
	public SQLRenderHistoryDAO(ISQLDatabase database) {
		this.database = database;
	}


	public void insertRenderHistory(final int renderID, final int historyID)
		throws CMException {

		try	{
			// Uses executeUpdate rather than the committed variants, so committing is left to the
			// database layer.
			database.executeUpdate(
				INSERT,
				new DefaultPreparedStatementParameterizer()	{
					public boolean parameterize(PreparedStatement statement) throws Exception {

						int i = 1;
						statement.setInt(i++, renderID);
						statement.setInt(i++, historyID);
						return false;
					}
				},
				null,
				null);
		}
		catch (Exception ex) {

			String errMsg = "error inserting render history object";

			VM.log(
					CLASS,
					0,
					errMsg, 
					ex);

			// Every failure, whether from binding or execution, is rethrown as CMException 1120
			// with the cause attached.
			throw new CMException(1120, errMsg, ex);
		}
	}

	public void removeRenderHistory(final int historyID) 
	throws CMException {

		try	{
			database.executeUpdate(
				DELETE,
				new DefaultPreparedStatementParameterizer()	{
					public boolean parameterize(PreparedStatement statement) throws Exception {

						int i = 1;
						statement.setInt(i++, historyID);
						return false;
					}
				},
				null,
				null);
		}
		catch (Exception ex) {

			String errMsg =  "error removing render history object";

			VM.log(
					CLASS,
					0,
					errMsg,
					ex);
			throw new CMException(1120, errMsg, ex);
		}
	}


	/**
	 * Link an array of render ID's to a specific history object ID.  This is
	 * a lazy method to populate the MOB_RENDER_HISTORY table.
	 *
	 *@param renderIDs An array of render id's to bind to a history ID.
	 *@param historyID The history ID to link to the render ID's passed in.
	 */
	public void insertHistoryRenders(final int[] renderIDs, final int historyID)
			throws CMException {
		
		for (int i = 0; i < renderIDs.length; i++)
		{
			// -1 marks a slot with no render and is skipped; each other ID is inserted separately,
			// so an error midway leaves the earlier rows in place.
			if (renderIDs[i] != -1)
			{
				insertRenderHistory(renderIDs[i], historyID);
			}
		}
	}

}
