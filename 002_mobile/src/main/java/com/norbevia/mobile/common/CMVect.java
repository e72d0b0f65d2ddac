package com.norbevia.mobile.common;

/**
 * CMVect
 * 
 * class representing the 2D vector from one point to another
 * 
 */
public class CMVect extends CMPoint
{

	public CMVect(CMPoint p1, CMPoint p2)
	{
		x = p2.x - p1.x;
		y = p2.y - p1.y;
	}
}
