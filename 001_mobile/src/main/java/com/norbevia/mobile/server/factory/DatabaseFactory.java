/*
 * Builds mobile database objects through one shared factory instance: each call constructs a
 * DBMobileDatabase over the given SQL database and, when the timed database's logger is enabled,
 * returns it inside a TimedMobileDatabase decorator.
 */
package com.norbevia.mobile.server.factory;

import com.norbevia.mobile.database.DBMobileDatabase;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.ISQLDatabase;
import com.norbevia.mobile.server.admin.IAdminNotifier;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.monitoring.InteractiveReportMonitoringController;
import com.norbevia.mobile.server.perflog.TimedMobileDatabase;

public abstract class DatabaseFactory {

    private static final DatabaseFactory instance = new DatabaseFactory() {

        @Override
        public IMobileDatabase create(ISQLDatabase sqlDatabase, SCConfiguration scconfig, InteractiveReportMonitoringController aMonitoringController, IAdminNotifier adminNotifier) {
            IMobileDatabase mdb = new DBMobileDatabase(sqlDatabase, scconfig, aMonitoringController, adminNotifier);
            // The logger state is read per call, so databases created earlier keep whatever
            // wrapping they were given.
            boolean timed = TimedMobileDatabase.isLoggerEnabled();
            if (timed) {
                mdb = new TimedMobileDatabase(mdb);
            }
            return mdb;
        }

        @Override
        public IMobileDatabase create(ISQLDatabase sqlDatabase) {
            // The one-argument form supplies null for the configuration, monitoring controller and
            // admin notifier, yet still receives timing wrapping through the full overload.
            return create(sqlDatabase, null, null, null);

        }

    };

    public static DatabaseFactory getInstance() {
        return instance;
    }

    public abstract IMobileDatabase create(ISQLDatabase sqlDatabase, SCConfiguration scconfig, InteractiveReportMonitoringController aMonitoringController, IAdminNotifier adminNotifier);

    public abstract IMobileDatabase create(ISQLDatabase sqlDatabase);

}
