package com.norbevia.mobile.vm;

// ============================================================================

/**
 * VMPoint is similar to java.awt.Point, with int coordinates that may be negative. Two points
 * are equal when their coordinates are, so a point can be a Hashtable key.
 */

final public class VMPoint
{
	/**
	 * The origin. It is shared, so it must never be modified.
	 */
	public static final VMPoint ZERO = new VMPoint(0, 0);

	// -- public attributes --
	public int x, y;

	// -- constructors --

	/**
	 * Construct the point (0,0).
	 */
	public VMPoint()
	{
		x = 0;
		y = 0;
	}

	/**
	 * Construct a copy of the given point.
	 */
	public VMPoint(VMPoint point)
	{
		// point must not be null.
		x = point.x;
		y = point.y;
	}

	public VMPoint(int ux, int uy)
	{
		x = ux;
		y = uy;
	}

	// -- public methods --

	public void copy(VMPoint point)
	{
		// Changes this point in place, so it must never be called on ZERO.
		x = point.x;
		y = point.y;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof VMPoint))
			return false;
		VMPoint p = (VMPoint) o;
		// Only the coordinates count, so equals matches hashCode.
		return x == p.x && y == p.y;
	}

	public int hashCode()
	{
		// For example (1,2) gives 33, and so does (0,33). Equal hashes do not mean equal points.
		return 31 * x + y;
	}

	public String toString()
	{
		// For example "x: 1 y: 2".
		return "x: " + x + " y: " + y;
	}
}

// ============================================================================
