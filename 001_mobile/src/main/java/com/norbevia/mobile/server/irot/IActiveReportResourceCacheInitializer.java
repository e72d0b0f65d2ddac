package com.norbevia.mobile.server.irot;

import com.norbevia.mobile.common.CMException;

/**
 * Loads the path-to-hash map of active report resources into memory.
 */
public interface IActiveReportResourceCacheInitializer {
	/**
	 * Initialize cache - find active report resources and store the path and hash in memory.
	 * 
	 * @throws CMException
	 */
	public void initializeCache() throws CMException;
}
