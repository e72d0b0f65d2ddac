/*
 * Static helpers that grow a java.util.Vector's capacity by doubling before its size changes, and
 * copy int arrays, returning null for a null source.
 */
package com.norbevia.mobile.common;

import java.util.Vector;

/**
 * CMVectorHelper 
 * 
 * This class has static helper methods for operating on Java Vectors
 * 
 */
public final class CMVectorHelper 
{

	public static void smartSetSize(Vector vector, int size)
	{
		// Capacity doubles until it covers size, e.g. capacity 10 and size 35 give 20, then 40;
		// the max with 1 lets a zero capacity grow at all.
		if (size >= vector.capacity())
		{
			int newSize = Math.max(1, 2*vector.capacity());

			while (newSize < size)
				newSize *= 2;

			vector.ensureCapacity(newSize);
		}
		vector.setSize(size);
	}


	public static void growBeforeAppend(Vector vector)
	{
		if (vector.capacity() == vector.size())
		{
			vector.ensureCapacity(vector.size() * 2);
		}
		
	}


	public static int[] cloneIntVector(int[] arrFrom)
	{
		int[] arr;
		if (arrFrom == null)
		{
			arr = null;
		}
		else
		{
			arr = new int[arrFrom.length];
			for (int i = 0; i < arrFrom.length; i++)
				arr[i] = arrFrom[i];
		}
		return arr;
	}

}
