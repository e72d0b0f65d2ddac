package com.norbevia.mobile.model.data;

/**
 * Plain holder of one portal entry; strings start as null and itemType starts as 0.
 */
public final class PortalItem {

	public String storeID;
	public String label;
	public String cmPath;
	public String sourcePath;
	public int itemType;

}
