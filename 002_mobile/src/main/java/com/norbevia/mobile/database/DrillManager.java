/*
 * Forwards drill inserts and lookups to an SQLDrillDAO that it builds once from the given
 * database, passing CMExceptions straight through.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;

/**
 * Provides access to the drills table through a DrillDAO.
 * 
 */
public class DrillManager {

	private final IDrillDAO drillDAO;

	public DrillManager(ISQLDatabase database) {
		this.drillDAO = new SQLDrillDAO(database);
	}

	public void insertDrill(int sourceRenderID, int targetRenderID, String drillContext, int drillType) throws CMException {
		this.drillDAO.insertDrill(sourceRenderID, targetRenderID, drillContext, drillType);
	}

	/**
	 * Returns a single DrillRow for the source render and drill type, not a list.
	 */
	public DrillRow getDrills(int sourceRenderID, int drillType) throws CMException {
		return this.drillDAO.getDrills(sourceRenderID, drillType);
	}
}
