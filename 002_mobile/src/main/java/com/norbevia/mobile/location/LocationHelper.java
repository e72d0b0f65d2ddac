/*
 * Coordinate tests on unit-sphere coordinates, used by the k-d tree.
 */
package com.norbevia.mobile.location;

public class LocationHelper {
	public static final int DIMENSIONS = 3;

	/**
	 * radius is already a squared distance, so it is compared with the squared gap to the plane.
	 */
	public static boolean intersect(Location point, double radius, double plane, int axis) {
		double d = point.coords[axis] - plane;

		if ((d * d) < radius)
			return true;
		else
			return false;
	}

	/**
	 * Ties go right, as in Branch's median split.
	 */
	public static boolean isLeft(Location point, double plane, int axis) {
		if (point.coords[axis] < plane)
			return true;
		return false;
	}

	public static double distanceSquared(Location loc1, Location loc2) {
		double sum = 0, d;

		for (int i=0; i < DIMENSIONS; i++) {
			d = loc1.coords[i] - loc2.coords[i];
			sum += d * d;
		}
		return sum;
	}
}
