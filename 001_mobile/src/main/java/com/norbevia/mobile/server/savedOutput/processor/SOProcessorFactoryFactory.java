/*
 * Creates the saved output processor factory from the database, input stream factory, both
 * configurations and the temporary store. Each argument is a shared dependency that the processors
 * built by that factory need.
 */
package com.norbevia.mobile.server.savedOutput.processor;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;

public interface SOProcessorFactoryFactory {

	ISavedOutputProcessorFactory createSavedOutputProcessorFactory(
			IMobileDatabase database,
			IInputStreamFactory inputStreamFactory,
			IConfiguration scConfiguration,
			IC8Configuration c8Configuration, IPersistenceStore tmpStore);

}
