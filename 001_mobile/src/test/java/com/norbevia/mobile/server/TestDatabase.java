package com.norbevia.mobile.server;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.SQLDatabaseFactoryImpl;
import com.norbevia.mobile.server.bus.DatabaseInitializerImpl;
import com.norbevia.mobile.server.bus.MobileHandler;
import com.norbevia.mobile.server.core.SCConfiguration;

import org.dom4j.Element;

/**
 * The database of the started test server, opened the way MobileService.init opens it: the Derby
 * instance element of the startup configuration through DatabaseInitializerImpl, with the running
 * MobileHandler as the bus configuration and the home folder's settings.
 */
public final class TestDatabase
{
    private static IMobileDatabase database;

    private TestDatabase()
    {
    }

    /**
     * Opens the database once and shares it. It is synchronized so concurrent tests don't open it
     * twice. The server starts first because the handler and the configuration come from it.
     */
    public static synchronized IMobileDatabase get() throws Exception
    {
        if (database == null) {
            TestServer.start();
            MobileHandler handler = MobileHandler.getInstance();
            // Uses the first instance element of the MOB configuration.
            Element instance = (Element) CCLConfigurationFactory.getInstance().getValueElement("MOB", true).selectSingleNode("instances/instance");
            SCConfiguration settings = new SCConfiguration(handler.getConfigurationDirectory() + "/mob.settings.xml");
            database = new DatabaseInitializerImpl().initDatabase(instance, settings, handler, new SQLDatabaseFactoryImpl());
        }
        return database;
    }
}
