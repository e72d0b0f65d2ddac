package com.norbevia.mobile.client.tasks;

import com.norbevia.mobile.client.IClientApplication;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.location.LocationServices;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;

/*
* The purpose of this task is to localize the GPS subsystem as soon as possible in case we need it in a report.
*/
public class GPSWarmUpTask implements Runnable
{	
	public GPSWarmUpTask(VMOptions options, IClientApplication client, LocationServices locationService, IResourceManager resManager) {
		this.options = options;
		this.client = client;
		this.locationService = locationService;
		this.resManager = resManager;
	} 
	
	/**
	 * Check if the gps subsystem option has been changed or not.
	 * 
	 */
	public boolean gpsOptionChanged()
	{
		// Compares against the values captured by the last sendLocationRequestNeeded call. Before
		// any call both are -1, so this reports a change.
		return lastOption != options.getGPSAlwaysOn() || options.getUseLocation() != lastUseLocation; 
	}
	
	/**
	 * Check whether the location functions are supported on this environment or enabled in Norbevia Mobile Settings.
	 * 
	 */
	private boolean gpsWarmUpEnabled() 
	{					
		if (!locationService.showUseLocationUIOnOptionsPage()) {
			VM.log(CLASS, 0, "location-awareness is not supported by device or disabled on server.");
			return false;
		} else if (options.getUseLocation() == 0) {
			VM.log(CLASS, 0, "location-awareness is disabled on device.");
			return false;
		}
		
		return true;
	}
	
	/**
	 * In case the user wants to send location request to GPS subsystem before being authorized, 
	 * ask the user and show a yes or no question.
	 * 
	 */
	public boolean sendLocationRequestNeeded()
	{		
		// When hot GPS is disabled, the snapshot is not updated, so gpsOptionChanged keeps
		// comparing against older values.
		if (!options.isHotGPSEnabled())
			return false;
		
		lastOption = options.getGPSAlwaysOn();
		lastUseLocation = options.getUseLocation();
		
		if (!gpsWarmUpEnabled()) { // don't send any location request and don't need to show a question if these functions are not supported in this environment.
			return false;
		}
		
		// option 1 asks the user first, option 2 always sends the request
		if (options.getGPSAlwaysOn() == 1) {
			lastAnswer = client.askYesNoQuestion(resManager.loadString(CMIDs.OPTIONS_GPS_ALWAY_ON), resManager.loadString(CMIDs.LOCATION_GPS_ALWAYS_ON));
			return lastAnswer == 1; 				
		} else {
			return options.getGPSAlwaysOn() == 2;
		}		
	}
	
	/**
	 * Catches every Throwable so a failing warm-up request is only logged and never ends the
	 * running thread.
	 */
	public void run() {
		try {
			VM.log(CLASS, 3, "Start to send location warm-up request...");			
			locationService.getLocation();							
			VM.log(CLASS, 3, "The location warm-up request sent successfully!");
		}catch(Throwable e) {				
			VM.log(CLASS, 3, e);
		}
	}
	
	private static Class CLASS = GPSWarmUpTask.class;
	
	private int lastAnswer = -1;
	private int lastOption = -1;
	private int lastUseLocation = -1;
	
	private final VMOptions options;
	private final IClientApplication client;
	private final LocationServices locationService;
	private final IResourceManager resManager;
}
