/*
 * Keeps a process-wide cache that maps a download path to a snapshot of a ResourceEntry and its
 * Last-Modified string. set copies the entry's stream bytes and URL array into a private holder.
 * Every read builds a fresh ResourceEntry with a new stream over those bytes, so each caller can
 * read it independently. A read-write lock lets lookups run in parallel while set and clear are
 * exclusive.
 */
package com.norbevia.mobile.server.html;

import com.norbevia.mobile.html.IResourceDownloadManager.ResourceEntry;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Cache store for static resource entries.
 */
public class HTMLStaticResourceCache{
	
	private static HTMLStaticResourceCache m_instance;
	private static Object m_instanceLock = new Object();
	private HashMap<String, HTMLStaticResourceCacheEntry> m_cache;

	/**
	 * Lazily creates the single instance under m_instanceLock, so concurrent first calls get the
	 * same object.
	 */
	public static HTMLStaticResourceCache getInstance(){
		synchronized(m_instanceLock){
			if (m_instance == null){
				m_instance = new HTMLStaticResourceCache();
			}
			return m_instance;
		}
	}

	private  ReentrantReadWriteLock m_rwlock = new ReentrantReadWriteLock();
	private  Lock  m_readlock = m_rwlock.readLock();
	private  Lock  m_writelock = m_rwlock.writeLock();

	private HTMLStaticResourceCache(){
		m_cache = new HashMap<String, HTMLStaticResourceCacheEntry>();
	}
	
	public ResourceEntry set(String downloadPath, ResourceEntry resourceEntry, String lastModified){
		// The snapshot, which reads the entry's stream, is built before the write lock is taken,
		// so readers are not blocked while it is copied.
		HTMLStaticResourceCacheEntry cacheEntry = new HTMLStaticResourceCacheEntry(resourceEntry,lastModified);		
		m_writelock.lock();
		try{
			// A later set for the same path replaces the earlier entry.
			m_cache.put(downloadPath, cacheEntry);
		}finally{
			m_writelock.unlock();
		}
		// Returns a new entry built from the copy, since the argument's stream has already been
		// passed to toByteArray.
		return cacheEntry.getResourceEntry();
	}
	
	public ResourceEntry getResourceEntry(String downloadPath){
		HTMLStaticResourceCacheEntry cacheEntry = null;
		m_readlock.lock();
		try{
			cacheEntry = m_cache.get(downloadPath);
		}finally{
			m_readlock.unlock();
		}
		ResourceEntry resourceEntry = null;
		// An unknown path yields null.
		if (cacheEntry != null){
			resourceEntry = cacheEntry.getResourceEntry();
		}
		return resourceEntry;
	}
	
	public String getLastModifiedDate(String downloadPath){
		HTMLStaticResourceCacheEntry cacheEntry = null;
		m_readlock.lock();
		try{
			cacheEntry = m_cache.get(downloadPath);
		}finally{
			m_readlock.unlock();
		}
		String date = null;
		if (cacheEntry != null){
			date = cacheEntry.getLastModifiedDate();
		}
		return date;
	}
	
	public int size(){
		int size = 0;
		m_readlock.lock();
		try{
			size = m_cache.size();
		}finally{
			m_readlock.unlock();
		}
		return size;
	}
	
	public void clear(){
		m_writelock.lock();
		try{
			m_cache.clear();
		}finally{
			m_writelock.unlock();
		}
	}

	private static class HTMLStaticResourceCacheEntry{
		private String m_lastModifiedDate;
		private String m_downloadURL;
		private byte[] m_data;
		private String[] m_newURLs;
		private String m_storeName;

		public HTMLStaticResourceCacheEntry(ResourceEntry resourceEntry, String lastModifiedDate) {
			m_lastModifiedDate = lastModifiedDate;
			m_downloadURL = resourceEntry.getDownloadURL();
			m_storeName = resourceEntry.getStoreName();
			InputStream is = resourceEntry.getInputStream();
			if (is != null){
				m_data = resourceEntry.toByteArray(is);
			}else{
				m_data = null;
			}
			String[] strings = resourceEntry.getNewURL();
			if (strings != null){
				// Copied so later changes to the caller's array do not reach the cache.
				m_newURLs = Arrays.copyOf(strings, strings.length);
			}else{
				m_newURLs = null;
			}
		}

		public ResourceEntry getResourceEntry(){
			// A new stream and array copy per call keep callers from sharing read position or
			// contents.
			InputStream is = m_data == null ? null : new ByteArrayInputStream(m_data);
			String[] urls = m_newURLs == null ? null : Arrays.copyOf(m_newURLs, m_newURLs.length);
			ResourceEntry resourceEntry = new ResourceEntry(is,m_storeName,urls,m_downloadURL);
			return resourceEntry;
		}

		public String getLastModifiedDate(){
			return m_lastModifiedDate;
		}
	}

}
