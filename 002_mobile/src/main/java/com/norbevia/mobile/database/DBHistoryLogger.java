package com.norbevia.mobile.database;

import com.norbevia.mobile.common.IHistoryLogger;
import com.norbevia.mobile.vm.VM;

import java.util.Date;

/**
 * This module provides methods to write audit records to the history table.
 */
public class DBHistoryLogger implements IHistoryLogger
{
	private final static Class CLASS = DBHistoryLogger.class;
	private final IHistoryDAO historyDAO;

	public DBHistoryLogger(IHistoryDAO historyDAO)
	{
		this.historyDAO = historyDAO;
	}

	/**
	 * This method logs some activity
	 * @param userID
	 * @param eventID
	 * @param renderID optional render id
	 * @param details activity details
	 */
	@Override
	public void logActivity(int[] userID, int eventID, int[] renderID, String details)
	{
		try {
			Date timeStamp = new Date();

			// One timestamp is taken at call time and passed with all user and render ids.
			historyDAO.createHistory(userID, eventID, timeStamp, details, renderID);
		}
		catch (Exception ex) {
			// Failures are only logged, so auditing can never break the operation that asked for
			// it.
			VM.log(CLASS, 0, ex);
		}
	}

	@Override
	public void logActivity(int userID, int eventID, int renderID, String details)
	{
		// The scalar form wraps each id in a one-element array; renderID is always passed, even
		// though the array form treats it as optional.
		logActivity(new int[] { userID }, eventID, new int[] { renderID }, details);
	}
}
