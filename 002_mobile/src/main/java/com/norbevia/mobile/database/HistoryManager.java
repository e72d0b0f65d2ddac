/*
 * Records and queries history events through three DAOs built on the same database. One DAO holds
 * the history rows, and the other two hold the links from each entry to its users and to its
 * renders. Reads and deletions go only through the history DAO.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.util.Date;

/**
 * This class manages History rows by using
 * <code>SQLHistoryDAO</code>,
 * <code>SQLUserHistoryDAO</code> and
 * <code>SQLRenderHistoryDAO</code>.
 * 
 */
public class HistoryManager {

	private final IHistoryDAO historyDAO;
	private final IUserHistoryDAO userHistoryDAO;
	private final IRenderHistoryDAO renderHistoryDAO;

	public HistoryManager(ISQLDatabase database) {
		this.historyDAO = new SQLHistoryDAO(database);
		this.userHistoryDAO = new SQLUserHistoryDAO(database);
		this.renderHistoryDAO = new SQLRenderHistoryDAO(database);
	}

	/**
	 * The history row is created first because its ID is the key both link inserts use. If a link
	 * insert then fails, the history row already written is not removed here.
	 */
	public HistoryObject createHistory(int[] userID, int eventID, Date timeStamp, String details, int[] renderID) throws CMException {
		HistoryObject history = this.historyDAO.createHistory(userID, eventID, timeStamp, details, renderID);

		this.userHistoryDAO.insertHistoryUsers(userID, history.getHistoryID());
		this.renderHistoryDAO.insertHistoryRenders(renderID, history.getHistoryID());

		return history;
	}

	public HistoryObject[] getMostRecentViewedByUser(int userID, int number) throws CMException {
		return this.historyDAO.getMostRecentViewedByUser(userID, number);
	}

	public HistoryObject[] queryHistoryByUser(int userID, int[] eventID, int start, int end) throws CMException {
		return this.historyDAO.queryHistoryByUser(userID, eventID, start, end);
	}

	public void removeHistoryBefore(Date modified) throws CMException {
		this.historyDAO.removeHistoryBefore(modified);
	}
}
