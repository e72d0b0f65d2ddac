package com.norbevia.mobile.common;

public class CMMathHelper
{
	/**
	 * Computes the dot product of two vectors.
	 * @param v1 A vector.
	 * @param v2 Another vector.
	 * @return The resultant of the dot product operation.
	 */
	public static double dotProduct(CMVect v1, CMVect v2)
	{
		return ((v1.x * v2.x) + (v1.y * v2.y));
	}
	
	/**
	 * Retrieves if point p lies in triangle (a,b,c).
	 * @param a First vertex of triangle.
	 * @param b Second vertex of triangle.
	 * @param c Third vertex of triangle.
	 * @param p Point to be tested.
	 * @return True if point is within bounds of triangle, false otherwise.
	 */
	public static boolean isPointInTriangle(CMPoint a, CMPoint b, CMPoint c, CMPoint p)
	{
		CMVect vac = new CMVect(c, a);
		CMVect vab = new CMVect(b, a);
		CMVect vap = new CMVect(p, a);
		
		double dpcac = dotProduct(vac, vac);
		double dpcab = dotProduct(vac, vab);
		double dpcap = dotProduct(vac, vap); 
		double dpbab = dotProduct(vab, vab);
		double dpbap = dotProduct(vab, vap);
		
		// The denominator is zero for collinear or repeated vertices, and u and v then become
		// infinite or NaN, so the test returns false.
		double invDenom = 1 / ((dpcac * dpbab) - (dpcab * dpcab));
		double u = ((dpbab * dpcap) - (dpcab * dpbap)) * invDenom;
		double v = ((dpcac * dpbap) - (dpcab * dpcap)) * invDenom;
		
		// Points on the edges from a to b and from a to c give u or v of 0 and are counted as
		// outside.
		return (u > 0 && v > 0 && ((u + v) <= 1));
	}
	
	/**
	 * Multiplies an integer by a double and rounds the result.
	 * @param value  The integer value.
	 * @param factor The double multiplier.
	 * @return The rounded integer product.
	 */
    public static int multiplyIntByDouble(int value, double factor)
    {
        // Adding 0.5 before truncating rounds halves up for positive products only; for example
        // -2.6 becomes -2.
        return (int)((((double) value)*factor)+0.5);
    }

    /**
     * Does a linear interpolation between zero and one by fraction.
     * @param zero 
     * @param one
     * @param fraction
     * @return The interpolated value.
     */
    public static double linearInterpolate(double zero, double one, double fraction)
    {
    	return ((zero * (1.0 - fraction)) + (one * fraction));
    }


	/**
	 * Computes the area of the polygon
	 * formed by the passed in coordinates.  
	 * Note, that polygon has to simple in shape.(no self crossing boundaries)
	 * @param coords most be a clockwise sequence of coordinates.  The polygon is assumed
	 * to be closed.
	 * @return area of polygon.
	 */
	public static double computeArea(int[] coords)
	{
		CMPoint pStart = new CMPoint();
		CMPoint pEnd = new CMPoint();
	
		double a = 0.0;
	
		// Shoelace sum over each edge, including the closing edge from the last point back to the
		// first. Clockwise order in y-up axes gives a negative area.
		for (int i = 0; i < coords.length / 2; i++){
	
			extractCoords(coords,i,pStart,pEnd);
	
			// calculate contribution to area
			a += pStart.x * pEnd.y - pEnd.x * pStart.y;
	
		}
	
		a *= 0.5;
	
		return a;
	}

	/**
	 * Computes the area and centroid of the polygon
	 * formed by the passed in coordinates
	 * @param coords most be a clockwise sequence of coordinates.
	 * @return area and centroid of polygon.
	 */
	public static CMAreaAndCentroid computeAreaAndCentroid(int[] coords)
	{
		CMPoint pStart = new CMPoint();
		CMPoint pEnd = new CMPoint();
	
		double cx = 0.0;
		double cy = 0.0;
		double a = 0.0;
	
		CMAreaAndCentroid res = new CMAreaAndCentroid();
	
		// Degenerate inputs report an area of 1, so callers never divide by zero.
		if (coords.length == 2){ // a single point object
	
			res.centroidX = coords[0];
			res.centroidY = coords[1];
	
			res.area = 1;
	
		} else if (coords.length == 4){ // a line 
	
			// Integer division truncates the midpoint; for example (1+4)/2 gives 2.
			res.centroidX = (coords[0] + coords[2])/2;
			res.centroidY = (coords[1] + coords[3])/2;
	
			res.area = 1;
	
		} else {
	
			for (int i = 0; i < coords.length / 2; i++){
	
				extractCoords(coords,i,pStart,pEnd);
	
				// calculate contribution to area
				double common = pStart.x * pEnd.y - pEnd.x * pStart.y;
				// add contribution to area
				a += common;
				// contribute to centroid
				cx += (pStart.x + pEnd.x) * common;
				cy += (pStart.y + pEnd.y) * common;
	
	
			}
	
			a *= 0.5;
	
			// protect against divide by zero.
			if (Math.abs(a) > 0.0001){
				res.centroidX = 1/(6 * a) * cx;
				res.centroidY = 1/(6 * a) * cy;
			}
	
			res.area = a;
		}
	
		
		return res;
	}


	/**
	 * gets the value of a hexadecimal character.
	 * @param c hex character '0' - '9', 'a' - 'f' or 'A' - 'F'
	 * @return value of hex character.  -1 is returned for invalid character
	 */
	public static int hexValue(char c){
		if (c >= '0' && c <= '9'){
			return c - '0';
		} else if (c >= 'A' && c <= 'F'){
			return c - 'A' + 10;
		} else if (c >= 'a' && c <= 'f'){
			return c - 'a' + 10;
		}
	
		return -1;  // invalid character!
	}


	/**
	 * Calculates the distance between two points.
	 * @param p1
	 * @param p2
	 * @return distance between p1 and p2 
	 */
	public static double distance(CMPoint p1, CMPoint p2){

		return Math.sqrt((p2.x - p1.x)*(p2.x - p1.x) + (p2.y - p1.y)*(p2.y - p1.y));
	}
	
	/**
	 * Populates two points from an array of coordinates.
	 * @param coords the array of coordinates
	 * @param i index of coordinates
	 * @param pStart start point of edge
	 * @param pEnd end point of edge
	 */
	private static void extractCoords(int[] coords, int i, CMPoint pStart, CMPoint pEnd)
	{
		pStart.x = coords[2 * i];
		pStart.y = coords[2 * i + 1];
	
		// True while a following pair exists; the last pair wraps to coords[0] and coords[1] to
		// close the polygon.
		if (2 * i < coords.length - 3){ 
	
			pEnd.x = coords[2 * i + 2];
			pEnd.y = coords[2 * i + 3];
	
		} else { // connect last point in coordinates with first point
	
			pEnd.x = coords[0];
			pEnd.y = coords[1];
		}
	}
	

}
