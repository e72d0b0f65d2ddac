package com.norbevia.mobile.common;

/**
 * A point object that holds two doubles representing x and y coordinates.
 */
public class CMPoint
{
	/**
	 * Initiates point. 
	 */
	public CMPoint () { x = 0; y = 0; }
	/**
	 * Initiates point from given coordinates.
	 * @param nx x coordinate.
	 * @param ny y coordinate
	 */
    public CMPoint (double nx, double ny) { x = nx; y = ny; }
    
    /**
     * X coordinate of point.
     */
    public double x;
    /**
     * Y coordinate of point.
     */
    public double y;
    
    /**
     * @return Length of vector representing x and y coordinates. 
     */
    public double length ()
    {
       // Distance from the origin.
       return Math.sqrt(x*x + y*y);
    }
}
