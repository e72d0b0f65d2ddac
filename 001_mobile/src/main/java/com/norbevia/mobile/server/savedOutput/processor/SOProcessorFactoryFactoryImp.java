/*
 * Returns a new SavedOutputProcessorFactory built from the given database, stream factory,
 * configurations and temporary store. A separate factory object is created on every call, and all
 * five arguments are passed through unchanged.
 */
package com.norbevia.mobile.server.savedOutput.processor;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;

public class SOProcessorFactoryFactoryImp implements SOProcessorFactoryFactory {

	@Override
	public ISavedOutputProcessorFactory createSavedOutputProcessorFactory(
			IMobileDatabase database,
			IInputStreamFactory inputStreamFactory,
			IConfiguration scConfiguration,
			IC8Configuration c8Configuration, IPersistenceStore tmpStore) {
		return new SavedOutputProcessorFactory(database, inputStreamFactory, scConfiguration, c8Configuration, tmpStore);
	}
}
