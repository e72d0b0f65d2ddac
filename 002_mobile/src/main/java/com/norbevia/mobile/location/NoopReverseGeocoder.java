/*
 * Implements IReverseGeocoder with a lookup that returns null for any coordinates.
 */
package com.norbevia.mobile.location;

import java.util.Hashtable;

public class NoopReverseGeocoder implements IReverseGeocoder {

    public Hashtable reverseGeocode( double latitude, double longitude ) {
        return null;
    }

}
