/*
 * Thin facade over device storage. The constructor builds one SQLDeviceDAO on the given database,
 * and each public method forwards its arguments unchanged to that DAO, returning its result and
 * passing any CMException through. Most calls address a device by the pair of device ID and user
 * ID. Lookup by camID, removal by registration date, expiry and push-ID reset take no user ID.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.Device;

import java.util.Date;
import java.util.List;

/**
 * Provides access to the devices table through a DeviceDAO.
 * 
 */
public class DeviceManager {

	/**
	 * Final and set once in the constructor, so every call goes through the same DAO instance.
	 */
	private final IDeviceDAO deviceDAO;

	public DeviceManager(ISQLDatabase database) {
		this.deviceDAO = new SQLDeviceDAO(database);
	}

	public void setKey(String deviceID, int userID, String keyType, byte[] key) throws CMException {
		this.deviceDAO.setKey(deviceID, userID, keyType, key);
	}

	public Device addDevice(String deviceID, int userID, String pushID, String syncMethod) throws CMException {
		return this.deviceDAO.addDevice(deviceID, userID, pushID, syncMethod);
	}

	public void setSyncMethod(String deviceID, int userID, String syncMethod) throws CMException {
		this.deviceDAO.setSyncMethod(deviceID, userID, syncMethod);
	}

	public void setLastSynced(String deviceID, int userID, Date updateTime) throws CMException {
		this.deviceDAO.setLastSynced(deviceID, userID, updateTime);
	}

	public Date getLastSynced(String deviceID, int userID) throws CMException {
		return this.deviceDAO.getLastSynced(deviceID, userID);
	}

	public List<Device> getDevicesByCamID(String camID) throws CMException {
		return this.deviceDAO.getDevicesByCamID(camID);
	}

	public Device getDevice(String deviceID, int userID) throws CMException {
		return this.deviceDAO.getDevice(deviceID, userID);
	}

	public void removeDeviceRegisteredBefore(String pushID, Date date) throws CMException {
		this.deviceDAO.removeDeviceRegisteredBefore(pushID, date);
	}

	public void setPushID(String deviceID, int userID, String pushID) throws CMException {
		this.deviceDAO.setPushID(deviceID, userID, pushID);
	}

	/**
	 * The age is a count of days and is forwarded without any range check.
	 */
	public void deleteExpiredDevices(long expiryAgeInDays) throws CMException {
		this.deviceDAO.deleteExpiredDevices(expiryAgeInDays);
	}

	/**
	 * The argument order here is sync method before push ID, which is the reverse of addDevice, so
	 * check it when calling either one.
	 */
	public void updateDevice(String deviceID, int userID, String syncMethod, String pushID) throws CMException {
		this.deviceDAO.updateDevice(deviceID, userID, syncMethod, pushID);
	}

	public void resetPushIdsForDevice(String deviceID) throws CMException {
		this.deviceDAO.resetPushIdsForDevice(deviceID);
	}
}
