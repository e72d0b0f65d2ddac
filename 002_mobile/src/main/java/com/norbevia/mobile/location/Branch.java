/*
 * Inner node of a k-d tree over Location unit-sphere coordinates. Construction cycles the split
 * axis with depth, splits the sorted points at the median and recurses down to single-point Leaf
 * nodes. findNN descends toward the query and visits the far side only when the best match may lie
 * across the split.
 */
package com.norbevia.mobile.location;

import java.util.ArrayList;
import java.util.Collections;

class Branch implements KDTree.IBranch {
	private KDTree.IBranch left, right;
	private double plane;

	Branch(ArrayList locs) {
		this(locs, 0);
	}

	/**
	 * Needs at least two locations so that both halves are non-empty, and it sorts the given list
	 * in place. With five points the median is 2: left gets two and right gets three, including
	 * the median.
	 */
	private Branch(ArrayList locs, int depth) {
		int axis = (depth % LocationHelper.DIMENSIONS);
		int median = locs.size() / 2;

		Collections.sort(locs, new CartesianComparator(axis));

		plane = ((Location) locs.get(median)).coords[axis];

		ArrayList leftList = new ArrayList(locs.subList(0, median));
		ArrayList rightList = new ArrayList(locs.subList(median, locs.size()));

		depth++;

		if (rightList.size() == 1)
			right = new Leaf((Location) rightList.get(0));
		else
			right = new Branch(rightList, depth);

		if (leftList.size() == 1)
			left = new Leaf((Location) leftList.get(0));
		else
			left = new Branch(leftList, depth);
	}

	public Location findNN(Location loc, int depth) {
		Location nn, nnChallenger;

		int axis = depth % LocationHelper.DIMENSIONS;

		if (LocationHelper.isLeft(loc, plane, axis)) {
			nn = left.findNN(loc, depth + 1);

			double radius = LocationHelper.distanceSquared(nn, loc);

			/* does the circle around the element slip over the plane? */
			if (LocationHelper.intersect(loc, radius, plane, axis)) {
				nnChallenger = right.findNN(loc, depth + 1);
				if (LocationHelper.distanceSquared(nnChallenger, loc) < radius)
					nn = nnChallenger;
			}
		} else {
			nn = right.findNN(loc, depth + 1);

			double radius = LocationHelper.distanceSquared(nn, loc);

			/* does the circle around the element slip over the plane? */
			if (LocationHelper.intersect(loc, radius, plane, axis)) {
				nnChallenger = left.findNN(loc, depth + 1);
				if (LocationHelper.distanceSquared(nnChallenger, loc) < radius)
					nn = nnChallenger;
			}
		}

		return nn;
	}
}
