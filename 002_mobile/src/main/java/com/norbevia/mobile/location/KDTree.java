/*
 * Nearest-neighbour index over Location objects: an empty list gives no root, one location gives a
 * Leaf, and more give a Branch tree.
 */
package com.norbevia.mobile.location;

import java.util.ArrayList;

public class KDTree {
	private final IBranch root;

	public static interface IBranch {
		public Location findNN(Location loc, int depth);
	}

	public KDTree(ArrayList locs) {
		if (locs.size() == 0)
			root = null;
		else if (locs.size() == 1)
			root = new Leaf((Location)locs.get(0));
		else
			root = new Branch(locs);
	}

	public Location findNN(double latitude, double longitude) {
		if (root == null)
			return null;
		// The query is wrapped as a Location to get its sphere coordinates.
		return root.findNN(new Location(latitude, longitude, 0), 0);
	}
}
