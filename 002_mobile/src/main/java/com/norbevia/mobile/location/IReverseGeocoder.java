/*
 * Turns a latitude and longitude into a table of named place attributes.
 */
package com.norbevia.mobile.location;

import java.util.Hashtable;

public interface IReverseGeocoder {
	public Hashtable reverseGeocode(double latitude, double longitude);
}
