/*
 * Contract for history rows: creating one entry for sets of users and renders, reading a user's
 * entries by recency or by event IDs within a start-to-end range, and removing entries before a
 * date.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.util.Date;

/**
 * This class encapsulates database operations on the History table.
 * 
 */
public interface IHistoryDAO {
	public HistoryObject createHistory(int[] userID, int eventID, Date timeStamp, String arguments, int[] renderIDs) throws CMException;

	public HistoryObject[] getMostRecentViewedByUser(int userID, int number) throws CMException;

	public HistoryObject[] queryHistoryByUser(int userID, int[] eventID, int start, int end) throws CMException;

	public void removeHistoryBefore(Date modified) throws CMException;

}
