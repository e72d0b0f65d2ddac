/*
 * Contract for portal items and each user's list of them. Items are inserted, then found by ID or
 * by the triple of container search path, description and cmPath. Favourites link a user to an
 * item with a sort index. Adding a favourite takes a C8.PortalItem and returns the stored row.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;

/**
 * This class encapsulates database operations on the Portal Items table and the
 * Dashboard link table.
 * 
 */
public interface IPortalItemDAO {
	public PortalItemRow addFavourite(int userID, C8.PortalItem uia) throws CMException;

	public void deleteFavourite(int userID, PortalItemRow ui) throws CMException;

	public void deleteFavourites(int userID) throws CMException;

	public void deletePortalItem(int portalItemID) throws CMException;

	public PortalItemRow getPortalItem(int portalItemID) throws CMException;

	public PortalItemRow getPortalItem(String containerSearchPath, String description, String cmPath) throws CMException;
	
	public String getPortalItemLabel(String cmPath) throws CMException;

	public int insertPortalItem(String containerSearchPath, String description, String path, String cmPath, String mime, int lastUpdated) throws CMException;

	public void insertUserPortalItem(int userID, int portalItemID, int sortIndex) throws CMException;

	public PortalItemRow[] listFavourites(int userID) throws CMException;

}
