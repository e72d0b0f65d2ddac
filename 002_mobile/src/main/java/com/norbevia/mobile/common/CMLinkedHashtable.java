/*
 * Insertion-ordered map built on two parallel Vectors: the key at index i owns the value at index
 * i. The overridden methods work only on these vectors, not on the inherited Hashtable storage.
 * Lookups are linear and compare with equals, and the first and last values follow insertion
 * order.
 */
package com.norbevia.mobile.common;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class CMLinkedHashtable extends Hashtable {

	private final Vector keys = new Vector();
	private final Vector values = new Vector();
	
	public synchronized void clear() {
		this.keys.removeAllElements();
		this.values.removeAllElements();
	}

	public Object getFirstValue() {
		if (this.values.size() == 0)
			return null;

		return this.values.elementAt(0);
	}
	
	public Object getLastValue() {
		if (this.values.size() == 0)
			return null;

		return this.values.elementAt(this.values.size() - 1);
	}
	
	public synchronized boolean contains(Object aValue) {
		return this.values.contains(aValue);
	}

	public synchronized boolean containsKey(Object aKey) {
		return this.keys.contains(aKey);
	}

	public boolean containsValue(Object aValue) {
		return this.values.contains(aValue);
	}

	public synchronized Enumeration elements() {
		return this.values.elements();
	}

	public synchronized Object get(Object aKey) {
		int i = this.keys.indexOf(aKey);

		if (i < 0)
			return null;

		return this.values.elementAt(i);
	}

	/**
	 * Reverse lookup that returns the key of the first entry holding an equal value.
	 */
	public synchronized Object keyOfValue(Object aValue) {
		int i = this.values.indexOf(aValue);

		if (i < 0)
			return null;

		return this.keys.elementAt(i);
	}

	public synchronized boolean isEmpty() {
		return this.values.isEmpty();
	}

	public synchronized Enumeration keys() {
		return this.keys.elements();
	}

	/**
	 * Replacing an existing key keeps its position. The method returns null even when a value was
	 * replaced.
	 */
	public synchronized Object put(Object aKey, Object aValue) {
		int i = this.keys.indexOf(aKey);

		if (i >= 0)
			this.values.setElementAt(aValue, i);
		else {
			this.keys.addElement(aKey);
			this.values.addElement(aValue);
		}
		return null;
	}

	public synchronized Object remove(Object aKey) {
		int i = this.keys.indexOf(aKey);

		if (i >= 0) {
			this.keys.removeElementAt(i);
			// Reading the value after the key is removed still gets the right entry, because the
			// values Vector is not changed until the next line.
			Object value = this.values.elementAt(i);
			this.values.removeElementAt(i);
			return value;
		}

		return null;
	}

	public synchronized int size() {
		return this.keys.size();
	}
}
