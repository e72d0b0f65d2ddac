/*
 * Orders Location objects by one coordinate axis, for k-d tree splitting.
 */
package com.norbevia.mobile.location;

import java.util.Comparator;

public class CartesianComparator implements Comparator {
	private int axis;

	public CartesianComparator(int axis) {
		this.axis = axis;
	}

	public int compare(Object obj1, Object obj2) {
		if (obj1 instanceof Location && obj2 instanceof Location) {
			Location loc1 = (Location) obj1;
			Location loc2 = (Location) obj2;

			if (loc1.coords[axis] > loc2.coords[axis]) {
				return 1;
			} else if (loc1.coords[axis] < loc2.coords[axis]) {
				return -1;
			} else if (loc1.coords[axis] == loc2.coords[axis]) {
				return 0;
			} else {
				// Reached only when a coordinate is NaN, since every comparison with NaN is false.
				throw new IllegalArgumentException();
			}
		} else {
			// Non-Location arguments are rejected.
			throw new ClassCastException();
		}
	}

}
