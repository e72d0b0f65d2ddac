/*
 * A growable list of ints whose backing array is allocated on the first add and then grown by a
 * fixed step equal to capacity rather than doubled.
 */
package com.norbevia.mobile.common;

public final class IntVector
{
	private int data[];
	private int length;

	private static final int CAPACITY = 200;
	private final int capacity;

	public IntVector()
	{
		this(CAPACITY);
	}
	
	public IntVector(int capacity)
	{
		this.capacity = capacity;
	}

    public void add(int value)
    {
        if ( data == null )
        {
            data = new int[capacity];
        }
        else if ( length == data.length )
        {
            // With the default capacity of 200, a full array of 200 grows to 400, then to 600.
            int[] d = new int[length+capacity];
            System.arraycopy(data, 0, d, 0, length);
            data = d;
        }
        data[length++] = value;
    }

    public int get(int index)
	{
        return data[index];
    }

    public void set(int index, int value)
    {
        data[index] = value;
    }

    /**
     * Returns a copy trimmed to length and resets the vector, so the next add allocates a fresh
     * array; on an empty vector it returns a zero-length array.
     */
    public int[] toArrayAndFlush()
	{
        int[] d = new int[length];
		if ( data != null )
		{
            System.arraycopy(data, 0, d, 0, length);
		}
        data = null;
		length = 0;
        return d;
    }

    public int length()
    {
        return length;
    }
}
