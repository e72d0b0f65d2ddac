/*
 * Keeps a small set of ints in insertion order in a growable array, with a linear search for every
 * lookup. add refuses duplicates and grows the array through checkCapacity. remove shifts later
 * values left so the order is kept. toString and fromString convert to and from colon-separated
 * text such as '3:1:7'.
 */
package com.norbevia.mobile.common;

public class CMIntSet 



{
	private int[] integers;
	private int count;
	/**
	 * Smallest capacity the int constructor allocates; asking for 0 still gives 8 slots.
	 */
	private static int MINIMUM_SIZE = 8;
	
	public CMIntSet(int anInitialCapacity)
	{
		anInitialCapacity = Math.max(MINIMUM_SIZE, anInitialCapacity);
		integers = new int[anInitialCapacity];
		count = 0;
	}
	
	public CMIntSet(CMIntSet anIntSet)
	{
		this.integers = new int[anIntSet.integers.length];
		System.arraycopy(anIntSet.integers, 0, this.integers, 0, anIntSet.count);
		this.count = anIntSet.count;
	}
	
	public CMIntSet(int[] anIntArray)
	{
		this(anIntArray.length);
		// The given array is used directly, not copied, and its values are taken as they are,
		// duplicates included.
		this.integers = anIntArray;
		this.count = anIntArray.length; 
	}
	
	/**
	 * Parses text in the form "1:2:3" as produced by toString ("" is the empty set). Duplicates
	 * are kept, and a non-number throws NumberFormatException.
	 */
	public static CMIntSet fromString(String anIntSet)
	{
		String[] strings = CMStringHelper.split(anIntSet, ':', false);
		CMIntSet intSet = new CMIntSet(strings.length);
		
		for (int i = 0; i < strings.length; i++)
		{
			intSet.integers[i] = Integer.parseInt(strings[i]);
		}
		
		intSet.count = strings.length;
		
		return intSet;
	}
	    
    public void clear()
    {
    	count = 0;
    }
    
    /**
     * Returns -1 for an index outside 0..count-1, which looks the same as a stored -1.
     */
    public int get(int anIndex)
    {
    	if (anIndex >= 0 && anIndex < count)
    		return integers[anIndex];
    	else
    	return -1;
    }
    
    public boolean add(int anInteger)
    {
    	int i = indexOf(anInteger);
    	if (i == -1)
    	{
    		checkCapacity();
    		integers[count] = anInteger;
    		
    		count++;
    		
    		return true;
    	}
    	else
    		return false;
    }

    public int getCount()
    {
    	return count;
    }
    
	
	/**
	 * Shifts later values left, so removing 5 from 3:5:7 leaves 3:7.
	 */
	public boolean remove(int anInteger)
	{
		int i = indexOf(anInteger);
		if (i == -1)
			return false;
		else
		{
			for (int j = i; j < count - 1; j++)
			{
				integers[j] = integers[j + 1];
			}
			count--;
			return true;
		}
	}

    
    public boolean contains(int anInteger)
    {
    	int i = indexOf(anInteger);
    	
    	return (i != -1);
    }
    
    public final boolean isEmpty() {
        if (this.count == 0) {
            return true;
        } else {
            return false;
        }
    }
    
    public String toString()
    {
    	if (count == 0) return "";
    	
    	StringBuffer sb = new StringBuffer();
    	sb.append(Integer.toString(integers[0]));
    	for (int i = 1; i < count; i ++)
    	{
    		sb.append(":");
    		sb.append(Integer.toString(integers[i]));
    	}
    	
    	return sb.toString();
    }
    
    private void checkCapacity()
    {
    	// Grows once count reaches length - 1, which keeps one slot spare. With 8 slots holding 7
    	// values, the next add first doubles the array to 16.
    	if (count < integers.length - 1) 
    		return;
    	
    	int[] newIntegers = new int[2 * integers.length];
    	System.arraycopy(integers, 0, newIntegers, 0, integers.length);
    	integers = newIntegers;
    }
    
	private int indexOf(int anInteger)
	{
		for (int i = 0; i < count; i++)
		{
			if (integers[i] == anInteger)
				return i;
		}
		return -1;
	}

}
