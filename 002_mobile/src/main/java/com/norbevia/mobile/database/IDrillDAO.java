package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

/**
 * This class encapsulates database operations on the drills table.
 * 
 */
public interface IDrillDAO {

	public void insertDrill(int sourceRenderID, int targetRenderID, String drillContext, int drillType) throws CMException;

	/**
	 * At most one row is returned for a source render and drill type pair.
	 */
	public DrillRow getDrills(int sourceRenderID, int drillType) throws CMException;

}
