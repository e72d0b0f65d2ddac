/*
 * Geographic point that stores its position as a unit vector on the sphere for tree searches and
 * measures great-circle distance in kilometres.
 */
package com.norbevia.mobile.location;

public class Location {
	private static final double RADIUS = 6371; // kilometres
	public final double latitude, longitude, accuracy;
	public final double[] coords;
	private final double rads;

	public Location(double latitude, double longitude, double accuracy) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.rads = Math.PI / 180.0;
		double latRads = latitude * rads;
		double lonRads = longitude * rads;
		double cosLatRads = Math.cos(latRads);
		this.coords = new double[3];
		// These are the x, y and z of a unit vector: latitude 0 and longitude 90 give 0, 1, 0.
		coords[0] = cosLatRads * Math.cos(lonRads);
		coords[1] = cosLatRads * Math.sin(lonRads);
		coords[2] = Math.sin(latRads);
	}

	public double getDistanceFrom(Location loc) {
		double d = getDistanceFrom(loc.latitude, loc.longitude);
		return d;
	}

	/**
	 * Spherical law of cosines; a is clamped to [-1, 1] because rounding can push it past that
	 * range, where acos returns NaN.
	 */
	public double getDistanceFrom(double lat, double lon) {
		double a = Math.sin(latitude*rads)*Math.sin(lat*rads) + Math.cos(latitude*rads)*Math.cos(lat*rads)*Math.cos((lon-longitude)*rads);
		if (Math.abs(a) > 1)
			a = a > 0 ? 1 : -1;
		double d = Math.acos(a) * RADIUS;
		return d;
	}

	public String toString() {
		return "lat "+latitude+", long "+longitude+", acc "+accuracy;
	}
}
