package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

/**
 * This class encapsulates database operations on the RenderHistory table.
 * 
 */
public interface IRenderHistoryDAO {
	/**
	 * Links the one history ID to every render ID in the array, one row each.
	 */
	public void insertHistoryRenders(int[] renderID, int historyID) throws CMException;

	public void insertRenderHistory(int renderID, int historyID) throws CMException;

	/**
	 * Removes every render link for the history ID.
	 */
	public void removeRenderHistory(int historyID) throws CMException;

}
