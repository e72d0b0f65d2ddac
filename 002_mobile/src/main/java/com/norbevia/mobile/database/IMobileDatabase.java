/*
 * Single storage contract that combines temporary storage, renders, blobs, users, sync, history,
 * portal items, resources, drills, devices and render groups. It adds further render, resource,
 * cookie and portal operations of its own. Some methods repeat signatures already inherited, such
 * as deleteExpiredDevices, insertUserPortalItem, insertExternalResources and getGroupToRenders. An
 * implementing class therefore provides each of these only once.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.SavedOutputType;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public interface IMobileDatabase
		extends
			ITempStorageDAO,
			IRenderDAO,
			IBlobDAO,
			IUserDAO,
			ISyncDatabase,
			IHistoryDAO,
			IPortalItemDAO,
			IResourceDAO,
			IDrillDAO,
			IDeviceDAO,
			IRenderGroupDAO {

	public int getDashboardID(int userID) throws CMException;

	public int getPortalItemID(int userID, int portalItemType) throws CMException;

	/**
	 * The insertRender overloads here differ only in their trailing arguments. One adds a saved
	 * output type, one adds a tab ID array, and the last form takes an existing render row
	 * together with an array of user IDs.
	 */
	public IRenderRow insertRender(int userID, int sourceRenderID, String cmPath, String format, String title, String outputPath, String eTag, int size, String pushType,
			String pushData, String tabInfo, String fileType, String group, String reportStoreID, String portalItemID, int renderType, Date renderTime) throws CMException;

	public IRenderRow insertRender(int userID, int sourceRenderID, String cmPath, String format, String title, String outputPath, String eTag, int size, String pushType,
			String pushData, String tabInfo, String fileType, String group, String reportStoreID, String portalItemID, int renderType, SavedOutputType savedOutputType,
			Date renderTime) throws CMException;

	public IRenderRow insertRender(int userID, int sourceRenderID, String cmPath, String format, String title, String outputPath, String eTag, int size, String pushType,
			String pushData, String tabInfo, String fileType, String group, String reportStoreID, String portalItemID, int renderType, Date renderTime, int[] tabIDs)
			throws CMException;

	public IRenderRow insertRender(int[] userID, IRenderRow render) throws CMException;

	public void insertUserPortalItem(int userID, int portalItemID, int sortIndex) throws CMException;

	public void insertRenderIntoInbox(IRenderRow render, int userID) throws CMException;

	public byte[] readCookies(int userID) throws CMException;

	public void removeUserPortalItem(int userID, int portalItemID, int sortIndex) throws CMException;

	public void updateUserPortalItem(int userID, int portalItemID, int sortIndex) throws CMException;

	public void writeCookies(int userID, byte[] cookies) throws CMException;

	/**
	 * The expiry argument is an int rather than a Date, matching getExpiredRenders in IRenderDAO.
	 */
	public void flushOldRenders(int expiryDate) throws CMException;

	/**
	 * Of the two insertResource overloads, one is keyed by an old path with central data. The
	 * other is keyed by a hash and carries width, height and dpi, the same three values that
	 * getResourceBytes uses to look resources up.
	 */
	public void insertResource(int renderID, String type, String oldPath, byte[] centralData, int cacheType, int cachePeriod, int blobID) throws CMException;

	public void insertResource(int renderID, String type, String sha1, byte[] data, int cacheType, int cachePeriod, int blobID, int width, int height, int dpi) throws CMException;

	public boolean hasResource(int renderID, String type, String sha1) throws CMException;

	public void insertExternalResources(List<ResourceRow> resources) throws CMException;

	public byte[] getResourceBytes(String sha1) throws CMException;

	public byte[] getResourceBytes(int renderID, int blobID, int width, int height, int dpi) throws CMException;

	public void deleteExpiredDevices(long expiryAgeInDays) throws CMException;

	public void dispose();

	public boolean isUIThemeResource(String sha1) throws CMException;

	public LinkedHashMap<String, IRenderRow> getGroupToRenders() throws CMException;

	public void deleteRenderGrouping(int[] renderIDs) throws CMException;

	public void updateResourceRenderReferences(int renderID, int blobID) throws CMException;
}
