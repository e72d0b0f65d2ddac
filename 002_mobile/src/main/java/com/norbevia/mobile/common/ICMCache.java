package com.norbevia.mobile.common;

import java.util.Enumeration;

/**
 * ICMCache
 * 
 * CM cache interface - defines behaviour common to all caches
 *
 */
public interface ICMCache
{
	public void put(Object key, Object value);

	public Object get(Object key);	
	
	public void remove(Object key);	
	
	public void cleanAll();	
	
	public Enumeration elements();	
	
	public int size();
	
	public int capacity();
}
