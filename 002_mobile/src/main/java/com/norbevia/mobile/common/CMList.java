package com.norbevia.mobile.common;

import java.util.Vector;

/**
 * Ring buffer over a fixed-size Vector: m_first and m_last index the occupied slots, wrapping
 * modulo the storage size, and grow only when every slot is full.
 */
public class CMList
{
	/**
	 * Initiates list.
	 * @param initialCapacity Initial capacity of list.
	 */
	public CMList(int initialCapacity)
	{
		m_vector = new Vector(initialCapacity);
		// setSize fills the slots with nulls so setElementAt can write at any index; with a
		// capacity of 0 the first push still works because growth then gives at least one slot.
		m_vector.setSize(initialCapacity);
		
		m_size = 0;
		m_first = 0;
		m_last = 0;
	}
	
	/**
	 * @return Current number of elements in list.
	 */
	public int size() 
	{
		return m_size;
	}
	
	/**
	 * @return Element at the start of the list.
	 */
	public Object firstElement() 
	{
		return m_vector.elementAt(m_first);
	}
	
	/**
	 * @return Element at the end of the list.
	 */
	public Object lastElement() 
	{
		return m_vector.elementAt(m_last);
	}
	
	/**
	 * Gets element from list at given index.
	 * @param index Index of element to be retrieved.  
	 * @return Element at given index.
	 */
	public Object elementAt(int index) 
	{
		// Index is relative to the first element; 0 gives the first, m_size-1 the last. Beyond
		// m_size it returns stale or null slots rather than failing.
		index = (m_first + index) % m_vector.size();
		
		return m_vector.elementAt(index);
	}
	
	/**
	 * Adds an element to the end of list.
	 * @param element Element to be added to list.
	 */
	public void pushLast(Object element)
	{
		checkCapacity();

		// On an empty list both ends are reset to slot 0 so the new element is both first and
		// last.
		if (0 == m_size)
		{
			m_first = 0;
			m_last = 0;
		} 
		else
		{
			m_last = (m_last + 1) % m_vector.size();
		}
		
		m_vector.setElementAt(element, m_last);
		m_size++;
	}
	
	/**
	 * Adds an element to the start of list.
	 * @param element Element to be added to list.
	 */
	public void pushFirst(Object element) 
	{
		checkCapacity();
		
		if (0 == m_size) 
		{
			m_first = 0;
			m_last = 0;
		} else
		{
			// wrap around to the end of the storage
			m_first = (m_first - 1 + m_vector.size()) % m_vector.size();
		}
		
		// When empty, m_first was just reset to 0, so the element lands where m_last also points.
		m_vector.setElementAt(element, m_first);
		m_size++;
	}
	
	/**
	 * Removes an element from end of list.
	 * @return Element removed from list. 
	 */
	public Object popLast() 
	{
		Object element;
		
		if (0 == m_size) 
		{
			element = null;
		} 
		else
		{
			// The vacated slot keeps its reference; only the indices move.
			element = m_vector.elementAt(m_last);
			// wrap around to the end of the storage
			m_last = (m_last - 1 + m_vector.size()) % m_vector.size();
			m_size--;
		}
		
		return element;
	}
	
	/**
	 * Removes an element from beginning of list.
	 * @return Element removed from list. 
	 */
	public Object popFirst() 
	{
		Object element;
		
		if (0 == m_size) 
		{
			element = null;
		} 
		else
		{
			element = m_vector.elementAt(m_first);
			m_first = (m_first + 1) % m_vector.size();
			m_size--;
		}
		
		return element;
	}
	
	/**
	 * Ensures there is room to add one more item to the list,
	 * doubling the storage when it is full.
	 */
	private void checkCapacity() 
	{
		if (m_size < m_vector.size())
		{
			return;
		}
	

		// When full, m_first..m_last cover every slot, so taking the old index modulo m_size walks
		// them in order. Example: size 4, first 2 copies slots 2,3,0,1 to 0..3.
		int newSize = Math.max(1, m_size * 2);
		Vector newVector = new Vector(newSize);
		newVector.setSize(newSize);
	
		for (int newIndex = 0; newIndex < m_size; newIndex++)
		{
			// Capacity 0 with m_size 0 skips this loop; the storage grows to one slot.
			int oldIndex = (m_first + newIndex) % m_size;
			Object element = m_vector.elementAt(oldIndex);
			newVector.setElementAt(element, newIndex);
		}
		
		m_vector = newVector;
		m_first = 0;
		m_last = m_size - 1;
	}
	
	/**
	 * Circular storage of the list elements.
	 */
	protected Vector m_vector;
	
	/**
	 * The number of elements in the list.
	 */
	protected int m_size;
	
	/**
	 * Index of last element in list.
	 */
	protected int m_last;
	
	/**
	 * Index of first element in list.
	 */
	protected int m_first;
}
