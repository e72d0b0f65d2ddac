/*
 * Creates an SHCleanupThread from configuration, mobile database and user session cache; creation
 * can fail with CMException.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.SCUserSessionCache;

public interface CleanupThreadFactory {

	SHCleanupThread createCleanupThread(IConfiguration config,
			IMobileDatabase db, SCUserSessionCache cache) throws CMException;

}
