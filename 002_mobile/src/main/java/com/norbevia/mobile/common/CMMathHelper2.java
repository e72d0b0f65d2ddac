package com.norbevia.mobile.common;

import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;

public class CMMathHelper2
{
	/**
	 * Computes the area and centroid of a polygon (self-intersecting or not).
	 * The polygon is auto-closed.
	 * @param coords Raw (2D) coordinates of the polygon points.
	 * @return An object which contains area and centroid.
	 */
	public static CMAreaAndCentroid computeAreaAndCentroid(int[] coords)
	{
		CMAreaAndCentroid res = CMMathHelper.computeAreaAndCentroid(coords);
		// A centroid on or below either axis, or a zero area, is taken as a sign of an unusable
		// chain and triggers a rebuild.
		if (res.centroidX <= 0 || res.centroidY <= 0 || res.area == 0)
		{
			//Rebuild the chain from its unique points.
			int[] fixedCoords = fixCoords(coords);
			
			//Recalculate area and centroid on the rebuilt chain
			//(or on the original coords if nothing was rebuilt).
			res = CMMathHelper.computeAreaAndCentroid(fixedCoords);
		}
		
		return res;
	}

	/**
	 * Rebuilds a chain of at least three points from its unique points,
	 * ordered by a Graham scan around the lowest point.
	 * 
	 * @param coords Raw 2D coordinates of the chain.
	 * @return Re-ordered coordinates, or the original coordinates if the chain
	 * has fewer than three points.
	 */
	public static int[] fixCoords(int[] coords)
	{
		int[] fixedCoords = coords;
		
		Point[] pointsTrimmed = null;
		
		// Fewer than six ints means under three points; the input array itself is returned.
		if (coords.length > 5)  // at least 3 points are required
		{
			//First pull only the unique points
			pointsTrimmed = generatePoints(coords);
			
			//Next order them
			orderCoords(pointsTrimmed);
			
			int idx = 0;
			// orderCoords places only the hull at the front and clears the entries after it,
			// so only the leading non-null points are written.
			int count = 0;
			while (count < pointsTrimmed.length && pointsTrimmed[count] != null)
				count++;
			fixedCoords = new int[count * 2];
			
			//Finally extract each point... (if any)
			for (int i = 0;  i < count; i++)
			{
				Point p = pointsTrimmed[i];
			
				fixedCoords[idx++] = (int) p.x;
				fixedCoords[idx++] = (int) p.y;
			}
		}
		
		return fixedCoords;
	}

	/**
	 * Represents a 2D point along with polar coords info.
	 */
    public static class Point implements Comparable
    {                           
    	public Point () { x = 0; y = 0; }
        public Point (double nx, double ny) { x = nx; y = ny; }
        
        public double x, y;
        
        public double length ()
        {
           return Math.sqrt(x*x + y*y);
        }
        
        // Position of this point relative to the directed line s -> e
        public int orientate (Point s, Point e) {
            
            Point vp = new Point (e.x-s.x, e.y-s.y); // vector SE
            Point vo = new Point (x-s.x, y-s.y);     // vector SO
            double area = (vp.x * vo.y - vo.x * vp.y); // cross product z component
            if (area > 0) return POINT_LEFT;
            if (area < 0) return POINT_RIGHT;
            // On the line: components with opposite signs mean the point is behind s; a longer
            // vector SO means it lies past e.
            if ((vp.x * vo.x < 0) || (vp.y * vo.y < 0))
               return POINT_BEHIND;
            if (vp.length() < vo.length())
               return POINT_BEYOND;
            if (s.equals(this))
               return POINT_ORIGIN;
            if (e.equals(this))
               return POINT_DESTINATION;
            return POINT_BETWEEN;
        }
        
        public int polarCompare (Point p0, Point p1)
        {           
            Point v0 = new Point (p0.x-x, p0.y-y);
            Point v1 = new Point (p1.x-x, p1.y-y);
            
            
            double polar0 = v0.polarAngle();
            double polar1 = v1.polarAngle();
            
            if (polar0 < polar1)
                return -1;
            if (polar0 > polar1)
                return 1;

            // polar are the same, so compare lengths
            if (v0.length() < v1.length())
               return -1;
            if (v0.length() > v1.length())
               return 1;
            return 0;    // both points identical
                  
        }
        
        // Angle in degrees in the range [0, 360), or -1 for the zero vector.
        public double polarAngle ()
        {         	
            // The zero vector gets -1 so the pivot itself sorts before every other point.
            if (x == 0 && y == 0)
               return -1;    // undefined, so return a value less than zero
            if (x == 0)       // straight up or straight down
               return (y > 0) ? 90 : 270;      // y cannot be zero since (x == 0 && y == 0) case test above.
            // atan gives -90 to 90 degrees; the quadrant is fixed below. For example (-1,-1) gives
            // 45+180 = 225.
            double theta = Math.atan(y/x);
            theta *= 180.0 / Math.PI;      // radians to degrees
            
            if (x > 0)
               return (y >= 0) ? theta : 360 + theta;
            return 180 + theta;
        }
        
        /**
         * Compare two points by y, then by x.
         */
        public int compareTo(Object pObj)
        {
            Point p = (Point) pObj;
            
            if (p.y==y && p.x==x)
               return 0;
            
            // The lower y sorts first, then the lower x, so points[0] after sorting is the
            // bottom-most, left-most point.
            if (p.y < y || p.y==y && p.x < x)
               return 1;
            
            return -1;
        }
    }
    
    /**	Converts raw coordinates into sorted, unique points.
    	If all points lie on one vertical or horizontal line, only its two end points are returned.
	*/
	private static Point[] generatePoints(int[] coords)
	{
		Vector pointsTrimmed = new Vector(1);
		
		int numInCH = coords.length / 2;  // total number of points
		
		// copy raw input coords into Point objects
	    Point[] points = new Point[numInCH];
	    for (int i = 0; i < numInCH; i++)
	    {
	        points[i] = new Point (coords[i*2], coords[i*2+1]);
	    }
		
		// Sort by y, then by x.
		Arrays.sort(points);
	
		Point pPrev = points[0];
		
		double minX = pPrev.x;
		double maxX = pPrev.x;
		double minY = pPrev.y;
		double maxY = pPrev.y;
	
		pointsTrimmed.add(pPrev);
	
		// skip the first point since it is already pPrev.
		for (int idxPoint = 1; idxPoint < points.length; idxPoint++)
		{
			Point pThis = points[idxPoint];
	
			// skip duplicates; this point is already included in the list
			if (pThis.x == pPrev.x && pThis.y == pPrev.y) continue;
	
			if (pThis.x != pPrev.x)
			{
				// Because of else-if, a single value cannot update both the minimum and the
				// maximum; the first point seeds both.
				if (pThis.x < minX)
					minX = pThis.x;
				else if (pThis.x > maxX)
					maxX = pThis.x;
			}
	
			if (pThis.y != pPrev.y)
			{
				if (pThis.y < minY)
					minY = pThis.y;
				else if (pThis.y > maxY)
					maxY = pThis.y;
			}
	
			pointsTrimmed.add(pThis);
			
			// update the previous point only when it is unique.
			pPrev = pThis;
		}
		
		// if all points lie on a vertical or horizontal line.
		if ((minX == maxX || minY == maxY) && pointsTrimmed.size() > 1)
		{
			Point[] point;
			
			if (minX == maxX){ // vertical line
				point = new Point[]{new Point(minX,minY),new Point(minX,maxY)};
			} else { // horizontal line
				point = new Point[]{new Point(minX,minY),new Point(maxX,minY)};
			}
			
			return point;
		}
		
		return (Point[])pointsTrimmed.toArray(new Point[pointsTrimmed.size()]);
	}

	/*
	 * Reorders the points so that the vertices found by a Graham scan
	 * around the first point are placed at the start of the array.
	 *
	 * @param  points the points, sorted with the bottom-most first.
	 */
	private static void orderCoords(Point[] points)
	{
		Stack pointsCH = new Stack();
	
		// The first point must be the bottom-most.
		int bottomidx = 0;
		int numPoints = points.length;
		
		if (numPoints > 2)
		{
			Point pBottom = points[bottomidx];
			
			// Sort the remaining points by polar angle around the pivot point
			for (int j=2; j<numPoints; j++) {
				for (int l=numPoints-1; l>=j; l--) {
					if (pBottom.polarCompare(points[l-1], points[l]) == 1) {
						// Swap adjacent elements
						Point tempPoint = points[l-1];
						points[l-1] = points[l];
						points[l] = tempPoint;
					}
				}
			}
	
			// Skip leading points that lie beyond each other on the same ray.
			int idxPrev = 0;
			int idx = -1;
			
			// Moves idx past points that lie beyond the previous point on the same ray from the
			// pivot, so the scan starts from a proper second vertex.
			for (idx = 1; idx < points.length - 1; idx++)
			{
				int newOrientation = points[idx+1].orientate(points[idxPrev],points[idx]);
				if (newOrientation != POINT_BEYOND)
				{
					break;
				}
			}
	
			// Performs a Graham Scan on the sorted points.
			pointsCH.removeAllElements();
			pointsCH.push(points[0]);
			pointsCH.push(points[idx]);
	
			for (int j=idx+1; j<numPoints; j++)
			{
				boolean go = true;
				// Pops vertices until the new point is strictly left of the top edge, which drops
				// right turns and collinear points.
				while (go)
				{
					if(!pointsCH.empty())
					{
						Point tempPoint = (Point)pointsCH.pop();
						
						if(!pointsCH.empty())
						{
							Point p0 = (Point)pointsCH.peek();
							
							if(points[j].orientate(p0, tempPoint) == POINT_LEFT)
							{
								pointsCH.push(tempPoint);
								go = false;
							}
						}
					}
					else
					{
						go = false;
					}
				}
				pointsCH.push(points[j]);
			}
	
			// Put the identified vertices at the start of "points"
			int k=0;
			// Popping reverses the stack, so the hull is written in the opposite order to the
			// scan.
			while (pointsCH.size() > 0)
			{
				Point pp = (Point)pointsCH.pop();
				points[k++] = pp;
			}
			
			// Clear the entries after the hull vertices.
			while (k < numPoints)
			{
				points[k++] = null;
			}
		}
		
	    return;
	}

    static final int POINT_LEFT        = 0;
    static final int POINT_RIGHT      = 1;
    static final int POINT_BEHIND     = 2;
    static final int POINT_BEYOND    = 3;
    static final int POINT_ORIGIN    = 4;
    static final int POINT_DESTINATION    = 5;
    static final int POINT_BETWEEN    = 6;
}
