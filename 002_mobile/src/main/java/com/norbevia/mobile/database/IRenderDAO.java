/*
 * Contract for render rows: inserting, loading, updating and deleting them, and listing them per
 * user, per report path, by source render or by expiry. A render can be checked against a user's
 * inbox, fetched as a user's dashboard or latest drill target, and carry status entries and a
 * last-viewed time.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.SavedOutputType;

import java.util.Date;
import java.util.List;

/**
 * This class encapsulates database operations on the Renders table.
 * 
 */
public interface IRenderDAO {
	public IRenderRow[] browseRenders(int userID, boolean includeRecords, List<Integer> addAllowedTypes) throws CMException;

	public List<IRenderRow> getPreviousRenders(String cmPath, int userID, int renderType, String blankFormat, String promptKey, SavedOutputType outputType, List<Integer> addAllowedTypes)
			throws CMException;

	public void deleteRender(int renderID, int userID) throws CMException;

	public List<RenderStatus> findRenderStatusByRenderId(int renderID) throws CMException;

	/**
	 * Expiry and last-viewed values are plain ints here, unlike the Date runTime taken by
	 * insertRender.
	 */
	public Integer[] getExpiredRenders(int expiryDate) throws CMException;

	public IRenderRow getDashboard(int userID) throws CMException;

	public IRenderRow getLatestDrillTargetRender(int userID, String path, String promptKey) throws CMException;

	public int getRenderSize(int renderID) throws CMException;

	public IRenderRow[] getReportRecentRenders(int userID, String cmPath) throws CMException;

	public IRenderRow[] getReportSavedRenders(int userID, String cmPath) throws CMException;

	/**
	 * Takes a SavedOutputType object, while IRenderRow reports the saved output type as an int.
	 */
	public IRenderRow insertRender(int userID, int sourceRenderID, int renderType, String path, String promptKey, int size, String pushType, String pushData, String tabInfo,
			String format, SavedOutputType savedOutputType, Date runTime, String savedStoreID) throws CMException;

	public IRenderRow insertRender(IRenderRow renderRow) throws CMException;

	public IRenderRow loadRender(int renderID) throws CMException;

	public boolean renderIsInUsersInbox(int renderID, int userID) throws CMException;

	public void setRenderLastViewed(int renderID, int lastViewed) throws CMException;

	public void updateRenderRow(IRenderRow render) throws CMException;

	public IRenderRow[] getRendersBySource(int sourceRenderID) throws CMException;
}
