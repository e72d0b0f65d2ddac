/*
 * Contract for device records, most of them addressed by the pair of device ID and user ID. It
 * covers creating and reading a device and updating its key, sync method, push ID and last-sync
 * time. It also covers removing devices by age or registration date, listing them by camID, and
 * resetting push IDs for a device across users.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.Device;

import java.util.Date;
import java.util.List;

/**
 * This class encapsulates database operations on the devices table.
 * 
 */
public interface IDeviceDAO {
	public Device getDevice(String deviceID, int userID) throws CMException;

	public Device addDevice(String deviceID, int userID, String pushID, String syncMethod) throws CMException;

	public void updateDevice(String deviceID, int userID, String syncMethod, String pushID) throws CMException;

	public void setKey(String deviceID, int userID, String keyType, byte[] key) throws CMException;

	public void setSyncMethod(String deviceID, int userID, String syncMethod) throws CMException;

	public void setLastSynced(String deviceID, int userID, Date updateTime) throws CMException;

	public Date getLastSynced(String deviceID, int userID) throws CMException;

	public List<Device> getDevicesByCamID(String camID) throws CMException;
	
	public void removeDeviceRegisteredBefore(String camID, Date lastSync) throws CMException;

	public void setPushID(String deviceID, int userID, String pushID) throws CMException;

	/**
	 * The argument is a count of days.
	 */
	public void deleteExpiredDevices(long expiryAgeInDays) throws CMException;

	public void resetPushIdsForDevice(String deviceId) throws CMException;

}
