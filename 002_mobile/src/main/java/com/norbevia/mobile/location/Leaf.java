/*
 * Single-point tree node; every search that reaches it returns its location.
 */
package com.norbevia.mobile.location;

class Leaf implements KDTree.IBranch {
	private Location location;

	Leaf(Location loc) {
		location = loc;
	}

	public Location findNN(Location loc, int depth) {
		return location;
	}
}
