/*
 * Carries one device's values with no logic of its own; every field is public, so callers read and
 * write fields directly, and the two getters return only the ID and sync strategy.
 */
package com.norbevia.mobile.model.data;

import java.util.Date;

/**
 * Plain holder of one registered device (a row of MOB_DEVICES). The device ID has the form
 * "&lt;platform&gt;:&lt;token&gt;".
 */
public class Device {

	public String deviceID;
	public int userID;
	public String deviceProfile;
	public String keyType;
	public byte[] key;
	public String syncStrategy;
	public String pushID;
	public Date registered;
	public Date lastSynced;

	/**
	 * Leaves every reference null and userID 0.
	 */
	public Device() {
	}

	public Device(String deviceID, int userID, String deviceProfile, String keyType, byte[] key, String syncMethod,
			String pushID, Date registered, Date lastSynced) {
		this.deviceID = deviceID;
		this.userID = userID;
		this.deviceProfile = deviceProfile;
		this.keyType = keyType;
		this.key = key;
		// The syncMethod argument is stored in syncStrategy, which getSyncStrategy returns.
		this.syncStrategy = syncMethod;
		this.pushID = pushID;
		this.registered = registered;
		this.lastSynced = lastSynced;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public String getSyncStrategy() {
		return syncStrategy;
	}
}
