package com.norbevia.mobile.model.data;

/**
 * Plain holder of one user (a row of MOB_USERS). The search path is the CAM ID stored in CAM_ID.
 */
public class User {

	public String searchPath;
	public int userID;
	public String uniqueUserId;

	/**
	 * No checks on the arguments. searchPath and uniqueUserId may be null.
	 */
	public User(String searchPath, int userID, String uniqueUserId) {
		this.searchPath = searchPath;
		this.userID = userID;
		this.uniqueUserId = uniqueUserId;
	}

	/**
	 * Returns the search path; may be null.
	 */
	public String getCamID() {
		return searchPath;
	}
}
