/*
 * Holds an area and a centroid's x and y as plain public doubles.
 */
package com.norbevia.mobile.common;

public class CMAreaAndCentroid
{
	public double area;
	public double centroidX;
	public double centroidY;
}
