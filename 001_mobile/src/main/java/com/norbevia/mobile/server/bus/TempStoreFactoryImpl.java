/*
 * Chooses the temporary persistence store implementation from a configuration flag and logs which
 * kind was created.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.DBTempPersistenceStore;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.standardedition.TempFilePersistenceStore;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;

public class TempStoreFactoryImpl implements TempStoreFactory {
    protected static Class<TempStoreFactoryImpl> CLASS = TempStoreFactoryImpl.class;

    public TempStoreFactoryImpl() {
        super();
    }

    /* (non-Javadoc)
     * @see com.norbevia.mobile.server.bus.TempStoreFactory#createTempStore(com.norbevia.mobile.server.core.SCConfiguration, com.norbevia.mobile.database.IMobileDatabase)
     */
    @Override
    public IPersistenceStore createTempStore(SCConfiguration configuration, IMobileDatabase mobileDatabase) throws IOException {
        // create the tmpStore
        IPersistenceStore tmpStore;
        // Debug.FileTempStorage defaults to false, so the database-backed store is used unless the
        // flag is set to true. In the file branch, mobileDatabase is not used.
        if (configuration.getBoolean("Debug.FileTempStorage", false)) { // disabled unless specified otherwise
            tmpStore = new TempFilePersistenceStore();
            VM.log(CLASS, 1, "set new file PersistenceStore");
        } else {
            // The database store is built around the caller's mobileDatabase, and a new store is
            // created on every call.
            tmpStore = new DBTempPersistenceStore(mobileDatabase);
            VM.log(CLASS, 1, "set new DB PersistenceStore");
        }
        return tmpStore;
    }

}
