package com.norbevia.mobile.common;

/**
	an efficient ring based buffer data structure
*/

public class RingBuffer {
	private Object[] items;
	int head;
	int size;
	
	/**
		initalize the ringBuffer
	*/
	public RingBuffer(int maxCapacity) {
		// The capacity never changes; a capacity of 0 makes every add throw.
		items = new Object[maxCapacity];	// must be fixed size
		head = 0;
		size = 0;
	}

	/**
		size of the buffer list
	*/
	public int size() {
		return size;
	}
	
	/**
		add a new object to the to the head of the list
	*/
	public int addHead(Object o) {
		if (size == 0) {
			head = 0;
			size = 1;
		} else {
			// pull the pointer back by one
			head--;
			// Moving back from slot 0 wraps to the last slot, for example to 4 with a capacity of
			// 5.
			if (head < 0) {
				head = items.length-1;
			}
			// When the buffer is full the new head takes the slot of the old tail, which drops
			// that tail.
			if (size < items.length) size++;
		}

		items[head] = o;
		return size;
	}
	
	/**
		add a new object to the tail of the list
	*/
	public int addTail(Object o) {
		if (size == 0) {
			// initialize our variables
			head = 0;
			size = 1;
		} else if (size == items.length) {
			// by pushing the head forward, we have removed the last element
			head = (head + 1) % items.length;
		} else {
			// no wrapping occured so size is still growing (till we hit the max size)
			size++;
		}

		// calculate the tail
		int tail = (head + size - 1) % items.length;
		items[tail] = o;
		
		return size;
	}
	
	/**
		remove an item at the head of the structure
	*/
	public int removeHead() {
		if (size > 0) {
			items[head] = null;
			// the next element becomes the new head
			head = (head + 1) % items.length;
			size--;
		}
		return size;
	}

	/**
		remove an item at the end of the list 
	*/
	public int removeTail() {
		if (size > 0) {
			int tail = (head + size - 1) % items.length;
			items[tail] = null;
			size--;
		}
		return size;
	}
	
	/**
		get the object at a specific index 
		@returns the Object at the specified index
		@throws ArrayIndexOutOfBoundsException when the index is outside the range of allocation
	*/
	public Object elementAt(int index) throws ArrayIndexOutOfBoundsException{
		if((index >= 0) && (index < size)) {
			// A logical index is counted from the head; with head 4 and capacity 5, index 2 maps
			// to slot 1.
			index = (head + index) % items.length;
			return items[index];
		} else {
			throw new ArrayIndexOutOfBoundsException("invalid index: "+index);
		}
	}
}
