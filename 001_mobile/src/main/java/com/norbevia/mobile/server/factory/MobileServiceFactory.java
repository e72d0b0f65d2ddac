/*
 * Assembles a MobileService from configuration elements, the server configuration and a monitoring
 * bean, injecting a set of collaborator factories and helpers it constructs itself. The timed
 * subclass is chosen instead of the plain service when its logger is enabled.
 */
package com.norbevia.mobile.server.factory;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.database.SQLDatabaseFactory;
import com.norbevia.mobile.database.SQLDatabaseFactoryImpl;
import com.norbevia.mobile.server.bus.APNSFactoryFactory;
import com.norbevia.mobile.server.bus.APNSFactoryFactoryImpl;
import com.norbevia.mobile.server.bus.CleanupThreadFactory;
import com.norbevia.mobile.server.bus.CleanupThreadFactoryImpl;
import com.norbevia.mobile.server.bus.DatabaseInitializer;
import com.norbevia.mobile.server.bus.DatabaseInitializerImpl;
import com.norbevia.mobile.server.bus.MobileService;
import com.norbevia.mobile.server.bus.TempStoreFactory;
import com.norbevia.mobile.server.bus.TempStoreFactoryImpl;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.perflog.TimedMobileService;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorMBean;

import org.dom4j.Element;

public abstract class MobileServiceFactory {

    private static final MobileServiceFactory instance = new MobileServiceFactory() {

        // Declares a plain Exception, so any failure from the helper constructors or the service
        // constructor reaches the caller unchanged.
        @Override
        public MobileService create(IC8Configuration c8Configuration, Element databaseConfigElement, Element notificationConfigElement, SCConfiguration configuration,
                InteractiveReportMonitorMBean aMonitoringBean) throws Exception {
            // Each create call constructs new initializer, factory and store helper objects, so
            // two services built here do not share them; only the controller factory is the shared
            // process-wide instance.
            DatabaseInitializer databaseInitializer = new DatabaseInitializerImpl();
            SQLDatabaseFactory databaseFactory = new SQLDatabaseFactoryImpl();
            CleanupThreadFactory cleanupThreadFactory = new CleanupThreadFactoryImpl();
            CAMFactory camFactory = new CAMFactory();
            TempStoreFactory tempStoreFactory = new TempStoreFactoryImpl();
            APNSFactoryFactory apnsFactoryFactory = new APNSFactoryFactoryImpl();
            MobileControllerFactory mobileControllerFactory = MobileControllerFactory.getInstance();

            // Both branches pass the same twelve arguments in the same order, so a change to the
            // constructor signature has to be made in both calls.
            boolean timed = TimedMobileService.isLoggerEnabled();
            if (timed) {
                return new TimedMobileService(c8Configuration, databaseConfigElement, notificationConfigElement, configuration, aMonitoringBean, databaseInitializer, databaseFactory,
                        cleanupThreadFactory, camFactory, tempStoreFactory, apnsFactoryFactory, mobileControllerFactory);
            }
            // Without timing, the plain service receives exactly the same collaborators.
            return new MobileService(c8Configuration, databaseConfigElement, notificationConfigElement, configuration, aMonitoringBean, databaseInitializer, databaseFactory, cleanupThreadFactory,
                    camFactory, tempStoreFactory, apnsFactoryFactory, mobileControllerFactory);
        }

    };

    public static MobileServiceFactory getInstance() {
        return instance;
    }

    public abstract MobileService create(IC8Configuration c8Configuration, Element databaseConfigElement, Element notificationConfigElement, SCConfiguration configuration,
            InteractiveReportMonitorMBean aMonitoringBean) throws Exception;

}
