/*
 * Default factory that returns a new SHCleanupThreadImpl on every call, built from the given
 * configuration, database and session cache.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.SCUserSessionCache;

public class CleanupThreadFactoryImpl implements CleanupThreadFactory {

	/**
	 * Narrows the return type to SHCleanupThreadImpl, which a Java override allows; a CMException
	 * can only come from that constructor.
	 */
	@Override
	public SHCleanupThreadImpl createCleanupThread(IConfiguration config,
			IMobileDatabase db, SCUserSessionCache cache) throws CMException {
		SHCleanupThreadImpl cleanupThread = new SHCleanupThreadImpl(config, db,
				cache);
		return cleanupThread;
	}

}
