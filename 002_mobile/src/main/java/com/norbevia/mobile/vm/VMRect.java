/*
 * Holds a mutable integer rectangle as origin x, y and size cx, cy, with the right and bottom
 * edges exclusive: a point is inside when x <= px < x + cx, and likewise for y. The changing
 * methods (copy, setRect, inflateRect, intersectRect, ensureMinimumSize) modify this object in
 * place.
 */
package com.norbevia.mobile.vm;

// ============================================================================

/**
 * VMRect is similar to java.awt.Rectangle, but without the non-int coordinates.
 * These UI coordinates are allowed to be negative.
 */

final public class VMRect
{
	// -- public attributes --
	public int x, y, cx, cy;

	// -- constructors --

	/**
	 * Construct an empty Rect, with x,y,cx,cy == 0.
	 */
	public VMRect()
	{
		x = 0;
		y = 0;
		cx = 0;
		cy = 0;
	}

	/**
	 * Construct a copy of the given Rect.
	 */
	public VMRect(VMRect rect)
	{
		x = rect.x;
		y = rect.y;
		cx = rect.cx;
		cy = rect.cy;
	}

	/**
	 * Construct a explicitly defined Rect.
	 */
	public VMRect(int ux, int uy, int ucx, int ucy)
	{
		x = ux;
		y = uy;
		cx = ucx;
		cy = ucy;
	}

	/**
	 * Construct a Rect from top-left+bottom-right points.
	 */
	public VMRect(VMPoint p1, VMPoint p2)
	{
		x = p1.x;
		y = p1.y;
		// Corners are inclusive here: (2,3) to (5,7) gives cx 4 and cy 5, while getBottomRight
		// returns the exclusive corner (6,8) for that rectangle.
		cx = (p2.x - p1.x + 1);
		cy = (p2.y - p1.y + 1);
	}

	// -- public methods --

	public void copy(VMRect rect)
	{
		x = rect.x;
		y = rect.y;
		cx = rect.cx;
		cy = rect.cy;
	}

	public VMPoint getTopLeft()
	{
		return new VMPoint(x, y);
	}

	public int getRight()
	{
		return x + cx;
	}

	public int getBottom()
	{
		return y + cy;
	}

	public VMPoint getBottomRight()
	{
		return new VMPoint(x + cx, y + cy);
	}

	/**
	 * The last two arguments are stored as width and height, not as a second corner.
	 */
	public void setRect(int x1, int y1, int x2, int y2)
	{
		x = x1;
		y = y1;
		cx = x2;
		cy = y2;
	}

	public void inflateRect(int inflateX, int inflateY)
	{
		x -= inflateX;
		y -= inflateY;
		// Example: (10,10,4,4) inflated by 2,1 becomes (8,9,8,6); negative amounts shrink it.
		cx += (2 * inflateX);
		cy += (2 * inflateY);
	}

	public boolean intersects(VMRect r)
	{
		if (r == this)
			return true;

		return
			((x < r.getRight())
			&& (y < r.getBottom())
			&& (r.x < getRight())
			&& (r.y < getBottom()));
	}

	public boolean intersectRect(VMRect r)
	{
		if (r == this)
			return true;

		// A false result here returns before any field changes; otherwise this rectangle shrinks
		// to the overlap, e.g. (0,0,10,10) with (5,5,10,10) becomes (5,5,5,5).
		if (!intersects(r))
			return false;

		// intersect cx

		int right = Math.min(getRight(), r.getRight());
		x = Math.max(x, r.x);
		cx = (right - x);
		if (cx <= 0)
			return false;

		// intersect cy

		int bottom = Math.min(getBottom(), r.getBottom());
		y = Math.max(y, r.y);
		cy = (bottom - y);
		if (cy <= 0)
			return false;

		return true;
	}

	public boolean pointInRect(int hitx, int hity)
	{
		if (hitx < x)
			return false;

		if (hity < y)
			return false;

		if (hitx >= x + cx)
			return false;

		if (hity >= y + cy)
			return false;

		return true;
	}

	public boolean ensureMinimumSize(int mincx, int mincy)
	{
		boolean updated = false;
		if (mincx > cx)
		{
			cx = mincx;
			updated = true;
		}
		if (mincy > cy)
		{
			cy = mincy;
			updated = true;
		}
		return updated;
	}

	public static boolean intersects(
		int x1,
		int y1,
		int cx1,
		int cy1,
		int x2,
		int y2,
		int cx2,
		int cy2)
	{
		// Edges that only touch do not count: x1 = 0, cx1 = 10 and x2 = 10 give false.
		return
			((x1 < (x2 + cx2))
			&& (x2 < (x1 + cx1))
			&& (y1 < (y2 + cy2))
			&& (y2 < (y1 + cy1)));
	}

	public String toString()
	{
		return "x: " + x + " y: " + y + " cx: " + cx + " cy: " + cy; 
	}
}

// ============================================================================
