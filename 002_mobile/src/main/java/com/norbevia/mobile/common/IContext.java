/*
 * Declares a keyed registry of objects with listeners. register flags whether the instance is a
 * factory, entries expose key, instance and that flag, and each listener comes with a filter that
 * accepts or rejects entries.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.event.IEventListener;

/**
 * IContext
 * 
 * Common interface to contexts...probably not going to need/want more than one...
 */
public interface IContext 
{
	public String getName();
	
	public void addListener(IEventListener listener, IContextFilter filter);
	public void removeListener(IEventListener listener);
	
	public void register(Object key, Object instance, boolean isFactory);
	public Object get(Object key);
	public boolean contains(Object key);

	public Object unregister(Object key);
	
	public Object []keys();
	public void unregisterAll();
	
	
	public interface IContextEntry
	{
		public Object getKey();
		public Object getInstance();
		public boolean isFactory();
	}
	
	public interface IContextFilter
	{
		public boolean accept(IContextEntry entry);
	}
	
	public interface IContextFactory 
	{
		public Object create();
	}
}
