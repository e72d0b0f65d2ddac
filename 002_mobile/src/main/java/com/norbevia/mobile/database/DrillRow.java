package com.norbevia.mobile.database;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 
 *         Representation of a row in the Drill Table in the database. Is used to return 
 *         a drill operation that has been performed by a user.
 */
public class DrillRow {

	private int sourceRenderID;
	private int targetRenderID;
	private String drillContext;
	private int drillType;

	/**
	 * Columns are read by position 1 to 4, so the SELECT feeding this must list source ID, target
	 * ID, context and type in that order.
	 */
	public DrillRow(ResultSet rs) throws SQLException {
		this.sourceRenderID = rs.getInt(1);
		this.targetRenderID = rs.getInt(2);
		this.drillContext = rs.getString(3);
		this.drillType = rs.getInt(4);
	}
	
	public void setSourceRenderID(int sourceRenderID) {
		this.sourceRenderID = sourceRenderID;
	}

	public int getSourceRenderID() {
		return this.sourceRenderID;
	}

	public void setTargetRenderID(int targetRenderID) {
		this.targetRenderID = targetRenderID;
	}

	public int getTargetRenderID() {
		return this.targetRenderID;
	}

	public void setDrillContext(String drillContext) {
		this.drillContext = drillContext;
	}

	/**
	 * Returns the value stored as drillContext; the getter name differs from the field and setter.
	 */
	public String getDrillParams() {
		return this.drillContext;
	}

	public void setDrillType(int drillType) {
		this.drillType = drillType;
	}

	public int getDrillType() {
		return this.drillType;
	}
}
