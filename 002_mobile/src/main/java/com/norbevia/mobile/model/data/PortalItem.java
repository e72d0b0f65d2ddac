package com.norbevia.mobile.model.data;

/**
 * Plain holder of one portal entry; strings start as null, itemType starts as 0 and the
 * permissions start as false.
 */
public final class PortalItem {

	public String storeID;
	public String label;
	public String cmPath;
	public String sourcePath;
	public int itemType;
	public boolean canRead;
	public boolean canExecute;
	public boolean canTraverse;

}
