package com.norbevia.mobile.client;

import com.norbevia.mobile.client.tasks.GPSWarmUpTask;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.location.LocationServices;
import com.norbevia.mobile.task.ICancellable;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VMOptions;

/**
 * Schedules the GPS warm-up task at a fixed interval, replacing any earlier schedule when the GPS
 * option changes.
 */
public class GPSWarmUpTaskRunner {
	
	/**
	 * Seconds; start multiplies by 1000, so tasks run every 600000 ms.
	 */
	private final int GPS_CHECKING_INTERVAL = 600;

	private final GPSWarmUpTask gpstask;
	private final IThreadPool threadPool;
	private ICancellable taskHandle;
	
	/**
	 * Constructor
	 * 
	 * @param threadPool
	 * @param options VMOptions
	 */
	public GPSWarmUpTaskRunner(IThreadPool threadPool, VMOptions options, IClientApplication client, LocationServices locationService, IResourceManager resManager) {
		gpstask = new GPSWarmUpTask(options, client, locationService, resManager);
		this.threadPool = threadPool;
		taskHandle = null;
	}
	
	
	/**
	 * Starts a thread in the background. Every GPS_CHECKING_INTERVAL interval check every time if the gps option has changed
	 * and the warm up location request the task needs to send 
	 */
	public void start() {
		// Nothing happens unless the option changed; a running task is cancelled before a new one
		// may be scheduled, so at most one runs.
		if(gpstask.gpsOptionChanged()) {
			if(taskHandle != null) {
				taskHandle.cancel();
			}
			if (gpstask.sendLocationRequestNeeded()) {
				// Start the GPS Task
				taskHandle = threadPool.executeIntervalBackground(gpstask, GPS_CHECKING_INTERVAL * 1000);
			}
		}
	}

	
}
