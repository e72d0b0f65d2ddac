package com.norbevia.mobile.vm.node;

/*
//ScaleMap
	//key = scale value
	//value = absolute position of that scale line
*/
final class ScaleMap
{
	
	//
	// Statics
	//
	private final static int FACTOR = 10000;
	
	//
	// Members
	//
	private short[] keys;
	private int[][] pos;

	//puts an entry
	public void put(double key, int[] position)
	{
		// Keys are stored as the scale times 10000, truncated and then cut to 16 bits. For
		// example, 1.25 becomes 12500. Scales at or above 3.2768 wrap around and can collide with
		// other keys.
		short skey = (short)((int)(key * FACTOR));
		
		if (keys == null)
		{
			keys = new short[1];
			keys[0] = skey;
			pos = new int[1][];
			pos[0] = position;
		}
		else 
		{
			short[] temp = null;
			
			// The arrays grow by one entry on every put, and put never checks for duplicates, so
			// an earlier entry with the same key shadows later ones in get.
			temp = new short[keys.length + 1];
			System.arraycopy(keys, 0, temp, 0, keys.length);
			temp[keys.length] = skey;
			keys = temp;
			
			int[][] temp2 = new int[pos.length  + 1][];
			System.arraycopy(pos, 0, temp2, 0, pos.length);
			temp2[pos.length] = position;
			pos = temp2;
		}
	}

	//gets entry for a scale, establishes if the scale has been computed			
	public int[] get(double key)
	{
		if (keys == null)
		{
			return null;
		}
		
		short skey = (short)((int)(key * FACTOR));
			
		for (int i = 0; i < keys.length; i++)
		{
			if (keys[i] == skey)
			{
				return pos[i];
			}
		}
				
		return null;
	}
	
	/**
	 * Replaces the first position stored for an equal key, or appends the key if none matches.
	 */
	public void update(double key, int[] position)
	{
		short skey = (short)((int)(key * FACTOR));
		
		if (keys == null)
		{
			put(key, position);
		}
		else
		{
			for (int i = 0; i < keys.length; i++)
			{
				if (keys[i] == skey)
				{
					pos[i] = position;
					return;
				}
			}

			put(key, position);
		}
	}
}
