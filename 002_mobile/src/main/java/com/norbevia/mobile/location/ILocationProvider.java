/*
 * Contract for a location source that reports latitude, longitude and accuracy, publishes status
 * to a listener and can be stopped.
 */
package com.norbevia.mobile.location;

import com.norbevia.mobile.common.CMException;

public interface ILocationProvider {
	public static class Loc {
		public double latitude;
		public double longitude;
		public double accuracy;
	}
	
	public void setStatusListener(StatusListener sl);
	public String getStatus();
	public Loc getLocation() throws CMException;
	public void stop();
}
