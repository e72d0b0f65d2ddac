/*
 * Records timestamped history events in MOB_HISTORY, deletes them by age, and reads a user's
 * events back as HistoryObject arrays. Both read methods append a parenthesised EVENT_CODE
 * condition and a newest-first ordering to the shared GET_HISTORY_BY_USER prefix. They bind the
 * user ID as its single parameter and build a HistoryObject from each row inside a result-set
 * accumulator. One reader returns a start..end slice of the rows. The other keeps the newest row
 * per STORE_ID up to a count. Failures are logged and rethrown as CMException.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SQLHistoryDAO implements IHistoryDAO
{

	private static final Class CLASS = SQLHistoryDAO.class;
	
	private static final String TABLE = "MOB_HISTORY";
	
	
	/**
	 * HISTORY_ID is not inserted; createHistory asks executeUpdate for it by naming TABLE and the
	 * HISTORY_ID column.
	 */
	private static final String INSERT =
	"INSERT INTO "+TABLE+"("+
		" EVENT_TIME"+
		",EVENT_CODE"+
		",ARGUMENTS)"+
	" VALUES(?, ?, ?)";


	/**
	 * The comparison is inclusive, so an event stamped exactly at the cut-off date is deleted too.
	 */
	private static final String DELETE_EXPIRED_HISTORY =
	"DELETE FROM "+TABLE+" WHERE EVENT_TIME <= ?";
	
	
	/**
	 * Ends in "AND " and must be followed by a condition, then ORDER_BY_HISTORY_ID_DESC. The RIGHT
	 * OUTER JOIN keeps user history rows that have no render link, so for those rows RENDER_ID,
	 * LABEL and STORE_ID come back as SQL NULL.
	 */
	private static final String GET_HISTORY_BY_USER = 
	"SELECT DISTINCT " + 
	"uh.USER_ID, " + 
	"h.HISTORY_ID, " + 
	"h.EVENT_TIME, " + 
	"h.EVENT_CODE, " + 
	"h.ARGUMENTS, " + 
	"rh.RENDER_ID, "+ 
	"pi.LABEL, "+ 
	"pi.STORE_ID " +
	"FROM " + 
	"MOB_RENDERS r " +
	"INNER JOIN MOB_RENDER_HISTORY rh " +
	"ON r.RENDER_ID = rh.RENDER_ID " +
	"INNER JOIN MOB_PORTALITEMS pi " +
	"ON r.PORTALITEM_ID = pi.PORTALITEM_ID " +
	"RIGHT OUTER JOIN MOB_USER_HISTORY uh " +
	"INNER JOIN MOB_HISTORY h " +
	"ON uh.HISTORY_ID = h.HISTORY_ID " +
	"ON rh.HISTORY_ID = h.HISTORY_ID " +
	"WHERE uh.USER_ID = ? " +
	"AND ";
	
	private static final String ORDER_BY_HISTORY_ID_DESC = " ORDER BY h.HISTORY_ID DESC";


	private final ISQLDatabase database;
	
	
	public SQLHistoryDAO(ISQLDatabase database)
	{
		this.database = database;
	}
	
	
	/**
	 * Only MOB_HISTORY is written here; userIDs and renderIDs are attached to the returned object
	 * and are not stored by this method.
	 */
	@Override
	public HistoryObject createHistory(int[] userIDs, final int eventID, final Date timeStamp, final String details, int[] renderIDs) throws CMException
	{
		try
		{
			int id = database.executeUpdate(INSERT, new DefaultPreparedStatementParameterizer()
			{
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception
				{
					int i = 1;
					
					// The java.util.Date is converted to java.sql.Timestamp through its
					// millisecond value, so the time of day is kept.
					statement.setTimestamp(i++, new Timestamp(timeStamp.getTime()));
					statement.setInt(i++, eventID);
					statement.setString(i++, details);
					
					return false;
				}
			}, TABLE, "HISTORY_ID");
			
			// The int returned by executeUpdate for TABLE and HISTORY_ID becomes the object's ID.
			HistoryObject obj = new HistoryObject(id, eventID, timeStamp, details);

			obj.setRenderIDs(renderIDs);
			obj.setUserIDs(userIDs);
			
			VM.log(CLASS, 0, "created new history object " + obj);
			
			return obj;
		}
		catch(Exception ex)
		{
			String errMsg = "error inserting history object";
			VM.log(CLASS, 0, errMsg, ex);
			throw new CMException(1120, errMsg, ex);
		}
	}
	
	
	@Override
	public void removeHistoryBefore(final Date date) throws CMException
	{
		VM.log(CLASS, 0, "removing all history objects modified before " + date);
		
		try
		{
			database.executeUpdate(DELETE_EXPIRED_HISTORY, new DefaultPreparedStatementParameterizer()
			{
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception
				{
					int i = 1;
					
					statement.setTimestamp(i++, new Timestamp(date.getTime()));
					
					return false;
				}
			}, null, null);
		}
		catch(Exception ex)
		{
			String details = "Error removing records";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
	}
	
	@Override
	public HistoryObject[] queryHistoryByUser(final int userID, int[] eventID, final int start, final int end) throws CMException
	{
		// Event codes are ints and are written into the SQL as literals. For example, {3, 7}
		// yields "( h.EVENT_CODE = 3 OR  h.EVENT_CODE = 7)".
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		
		for (int i = 0; i < eventID.length; i++) {
			sb.append(" h.EVENT_CODE = " + eventID[i]);
			
			if (i != eventID.length - 1)
				sb.append(" OR ");
		}
		
		sb.append(")");
		
		String query = GET_HISTORY_BY_USER + sb.toString() + ORDER_BY_HISTORY_ID_DESC;
		
		final List histories = new ArrayList();
		
		try
		{
			database.executeQuery(query, new DefaultPreparedStatementParameterizer()
			{
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception
				{
					int i = 1;
					
					statement.setInt(i++, userID);
					
					return false;
				}
			},
			new IResultSetAccumulator()
			{
				@Override
				public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception
				{
					int i = 1;
					
					// Reads the row's USER_ID into a local that shadows the parameter; the WHERE
					// clause makes them equal. For outer-joined rows with no render, getInt
					// returns 0 for RENDER_ID per JDBC.
					int userID = rs.getInt(i++);
					int historyID = rs.getInt(i++);
					Date eventTime = rs.getTimestamp(i++);
					int eventCode = rs.getInt(i++);
					String arguments = rs.getString(i++);
					int renderID = rs.getInt(i++);
					String renderLabel = rs.getString(i++);
					String storeID = rs.getString(i++);
					
					HistoryObject history = new HistoryObject(renderLabel, userID, historyID, eventCode, eventTime, arguments, renderID, storeID);
					
					histories.add(history);
					
					// end is an inclusive zero-based index, so reading stops once end+1 rows are
					// held. With end 4, reading stops after the fifth row; -1 reads every row.
					if (end != -1) {
						if (histories.size() > end) 
							return IResultSetAccumulator.STOP;
					}
					
					return IResultSetAccumulator.CONTINUE;
				}
			});
		}
		catch(Exception ex)
		{
			String details = "Error querying records";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
		
		// Clamps end to the last row read. For example, start 2 and end 4 with 10 rows gives
		// indices 2..4 (3 objects); with only 3 rows, actualEnd becomes 2 and one object is
		// returned.
		int actualEnd = end;
		
		if (actualEnd == -1 || actualEnd > histories.size() - 1)
			actualEnd = histories.size() - 1;
		
		// A start past the available rows, or an empty result, yields an empty array rather than
		// an exception.
		if (actualEnd < start)
			return new HistoryObject[] {};

		HistoryObject[] actual = new HistoryObject[actualEnd - start + 1];
		
		System.arraycopy(histories.toArray(new HistoryObject[] {}), start, actual, 0, actual.length);
		
		return actual;
	}
	
	
	@Override
	public HistoryObject[] getMostRecentViewedByUser(final int userID, int number)
		throws CMException
	{
		StringBuffer sb = new StringBuffer();
		// Only event code 7 is read; the caller cannot choose another code.
		sb.append("( h.EVENT_CODE = 7 )");
		
		String query = GET_HISTORY_BY_USER + sb.toString() + ORDER_BY_HISTORY_ID_DESC;
		
		final Map histories = new HashMap();
		final List results = new ArrayList();
		
		try
		{
			database.executeQuery(query, new DefaultPreparedStatementParameterizer()
			{
				@Override
				public boolean parameterize(PreparedStatement statement) throws Exception
				{
					int i = 1;
					
					statement.setInt(i++, userID);
					
					return false;
				}
			}, 
			new IResultSetAccumulator()
			{
				@Override
				public IResultSetAccumulator.Action accumulate(ResultSet rs) throws Exception
				{
					int i = 1;
					
					int userID = rs.getInt(i++);
					int historyID = rs.getInt(i++);
					Date eventTime = rs.getTimestamp(i++);
					int eventCode = rs.getInt(i++);
					String arguments = rs.getString(i++);
					int renderID = rs.getInt(i++);
					String renderLabel = rs.getString(i++);
					String storeID = rs.getString(i++);
					
					HistoryObject history = 
						new HistoryObject(renderLabel, userID, historyID, eventCode, eventTime, arguments, renderID, storeID);
					
					// HashMap accepts null keys, so rows whose STORE_ID is null, which the
					// outer join allows, are kept once like any other STORE_ID.
					if (!histories.containsKey(storeID))
					{
						// Rows arrive newest first, so the entry kept for each STORE_ID is its
						// most recent event, and later rows for that store are skipped.
						histories.put(storeID, storeID);
						results.add(history);
					}
					
					// Stops once number distinct stores are held. If number is zero or less, the
					// first row is still kept before STOP, so one object is returned.
					if (results.size() < number) 
						return IResultSetAccumulator.CONTINUE;
					
					return IResultSetAccumulator.STOP;
				}
			});
		}
		catch(Exception ex)
		{
			String details = "Error querying records";
			VM.log(CLASS, 0, details, ex);
			throw new CMException(1121, details, ex);
		}
		
		// The result keeps the newest-first order of the rows.
		HistoryObject[] hobjs = new HistoryObject[results.size()];
		
		System.arraycopy(results.toArray(new HistoryObject[] {}), 0, hobjs, 0, results.size());
		
		return hobjs;
	}
}
