/*
 * Declares how the server obtains its temporary persistence store from the server configuration
 * and the mobile database.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.SCConfiguration;

import java.io.IOException;

public interface TempStoreFactory {
    public IPersistenceStore createTempStore(SCConfiguration configuration, IMobileDatabase mobileDatabase) throws IOException;
}
