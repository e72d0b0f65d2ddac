/*
 * Contract for resource rows that tie hashed data and blobs to renders and users. Lookups go by
 * hash, by hash and user, by render and blob plus size and dpi, or by render, type and old path.
 * getTransactionConnection hands out a connection that one insertResource overload accepts, so
 * several inserts can share it. releaseTransactionConnection is the matching call that gives it
 * back.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

import java.sql.Connection;
import java.util.List;

/**
 * This class encapsulates database operations on the resources table.
 * 
 */
public interface IResourceDAO {
	public Connection getTransactionConnection() throws CMException;

	public void releaseTransactionConnection(Connection transactionConnection);

	public void insertResource(String sha1, int userID) throws CMException;

	public void insertResource(int renderID, String type, String hash, int cacheType, int cachePeriod, int blobID, Connection transactionConnection) throws CMException;

	public void insertResource(int renderID, String type, String hash, int cacheType, int cachePeriod, int blobID, int width, int height, int dpi) throws CMException;

	public void insertExternalResources(List<ResourceRow> resources) throws CMException;

	public void removeResource(int blobID, int userID) throws CMException;

	public ResourceRow[] getResourceList(int renderID, int[] cacheGroup) throws CMException;

	public boolean resourceHashIsInUsersInbox(String hash, int userID) throws CMException;

	public ResourceRow getResource(String hash) throws CMException;

	public ResourceRow getResource(int renderID, int blobID, int width, int height, int dpi) throws CMException;

	public ResourceRow getResource(String sha1, int userID) throws CMException;

	public ResourceRow getResource(int renderID, String type, String oldPath) throws CMException;

	public int getMaxBlobID(int renderID) throws CMException;

	public boolean isUIThemeResource(String hash) throws CMException;

	public void updateResourceRenderReferences(int renderID, int blobID) throws CMException;
}
