package com.norbevia.mobile.server.irot;

import java.util.HashMap;

/**
 * Stores hash values for active reports resources.
 * Stores key as the path in the active report template
 * directory and the value as the hashed compressed content.
 */
public class ActiveReportResourceCache {

	/**
	 * Static, so every instance shares one map; it is a plain HashMap with no locking.
	 */
	private static HashMap<String, String> cache = new HashMap<String, String>();

	/**
	 * Return the hash value for a resource location in the active report
	 * template directory.
	 */
	public String getHashValue(String path) {
		return cache.get(path);
	}

	/**
	 * Places a hash value for a resource in the active report template 
	 * directory into the cache
	 */
	public void cacheHashValue(String path, String hash) {
		cache.put(path, hash);
	}

    /**
     * Reset all cached data.
     */
	public static void resetCache() {
		// Replaces the map rather than clearing it, so the old map object is left untouched.
		cache = new HashMap<String, String>();

	}

}
