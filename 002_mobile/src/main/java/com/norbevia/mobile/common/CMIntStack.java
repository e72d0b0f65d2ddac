/*
 * Fixed-capacity stack of ints backed by an array sized at construction; m_top indexes the top
 * value and is -1 when the stack is empty.
 */
package com.norbevia.mobile.common;

public class CMIntStack 



{
	private final int m_items[];    // item stack
	private int m_top;

	public CMIntStack(int aSize)
	{
		m_items = new int[aSize];
		m_top = -1;
	}

	public int peek() throws CMException
	{
		if (m_top == -1)
	    {
	        throw new CMException(1003, "stack empty");
	    }
		else
		    return m_items[m_top];
	}

	public void push(int value) throws CMException
	{
		 // The stack is full when m_top reaches the last slot. The array never grows, so a size of
		 // 0 rejects every push with CMException 1003.
		 if (m_top == m_items.length - 1)
	     {
	         throw new CMException(1003, "stack overflow");
	     }
		 else
	     {
	         m_items[++m_top] = value;
	     }
	}

	public int pop() throws CMException
	{
		if (m_top == -1)
	    {
	        throw new CMException(1003, "stack empty");
	    }
	    else
	    {
	        return m_items[m_top--];
	    }
	}


	public boolean isEmpty()
	{
		return m_top == -1;
	}

}
