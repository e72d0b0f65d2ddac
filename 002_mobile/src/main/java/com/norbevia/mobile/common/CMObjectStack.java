package com.norbevia.mobile.common;

/**
 * An implementation of a basic stack (NEVER add more than maxDepth items)
 * 
 */
public class CMObjectStack
{
	/**
	 * Builds a stack with maxDepth items.
	 * @param maxDepth Maximum number of items in stack.
	 */
	public CMObjectStack(int maxDepth)
	{
		// maxDepth is fixed; push throws once it is reached.
		m_items = new Object[maxDepth];
		m_top = -1;
	}
	
	/**
	 * Returns the top item of the stack without removing it
	 * @return top item from the stack
	 * @throws CMException If stack is empty throw exception.
	 */
	public Object peek() throws CMException
	{
		if (m_top == -1)
			throw new CMException(1003, "stack empty");
		return m_items[m_top];
	}
	
	/**
	 * Add a new item at the top of the stack
	 * @param item Item to be added
	 * @throws CMException If stack is full.
	 */
	public void push(Object item) throws CMException
	{
		if (m_top == m_items.length - 1)
			throw new CMException(1003, "stack overflow");
		// Pre-increment: m_top is -1 when the stack is empty, so the first item goes into slot 0.
		m_items[++m_top] = item;
	}
	
	/**
	 * Returns the top item of the stack an removes it
	 * @return Top item from the stack
	 * @throws CMException If stack is empty.
	 */
	public Object pop() throws CMException
	{
		if (m_top == -1)
			throw new CMException(1003, "stack empty");
		// Popped slots keep their references until they are overwritten.
		return m_items[m_top--];
	}
	
	/**
	 * Is this stack empty
	 * @return boolean
	 */
	public boolean isEmpty()
	{
		return m_top == -1;
	}
	
	/**
	 * Returns the size of the stack
	 * @return the size (number of objects)
	 */
	public int size()
	{
		return m_top + 1;
	}
	
	/**
	 * Get the object stored at the given index of the item array.
	 * @return the object at the given index.
	 */
	public Object objectAt(int indexFromTop)
	{
		// Despite the parameter name, this is a raw array index counted from the bottom with no
		// range check; slots above the top may hold stale items.
		return m_items[indexFromTop];
	}
	
	private Object m_items[];
	private int m_top;
}
