/*
 * Location carrying attribute strings indexed by field position; entries may be null.
 */
package com.norbevia.mobile.location;

public class LocationProfile extends Location {
	public final String[] attributes;

	public LocationProfile(double lat, double lon, double accuracy, String[] attributes) {
		super(lat, lon, accuracy);
		this.attributes = attributes;
	}
}
