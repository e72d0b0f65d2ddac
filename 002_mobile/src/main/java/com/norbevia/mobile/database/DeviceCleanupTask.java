/*
 * Runnable that asks the database to delete devices older than a fixed number of days and then
 * logs the result. A CMException is logged rather than rethrown, so run() never lets that
 * exception escape to whoever runs the task.
 */
package com.norbevia.mobile.database;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;

/**
 * Deletes expired devices from the database.
 * 
 */
public class DeviceCleanupTask implements Runnable {

	protected static Class<DeviceCleanupTask> CLASS = DeviceCleanupTask.class;
	private IMobileDatabase database;
	private long expiryAgeInDays;

	public DeviceCleanupTask(IMobileDatabase database, long expiryAgeInDays) {
		this.database = database;
		this.expiryAgeInDays = expiryAgeInDays;
	}

	@Override
	public void run() {
		try {
			this.database.deleteExpiredDevices(this.expiryAgeInDays);
			VM.log(CLASS, 1, "Deleted expired devices from the database (older than " + this.expiryAgeInDays + " days)");
		} catch (CMException e) {
			VM.log(CLASS, 3, "Failed to delete expired devices from the database", e);
		}
	}

}
