/*
 * Builds the RS service for report runners through one shared factory instance, choosing the timed
 * subclass when its logger is enabled.
 */
package com.norbevia.mobile.server.factory;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.bus.RSService;
import com.norbevia.mobile.server.perflog.TimedRSService;

import java.util.Hashtable;

public abstract class RSServiceFactory {

    private static final RSServiceFactory instance = new RSServiceFactory() {

        @Override
        public RSService create(Hashtable cookies, C8Connection c8Connection) {
            // A fresh portal tree query factory is created per call and given to whichever service
            // class is chosen.
            C8PortalTreeQueryMachineFactory portalFactory = new C8PortalTreeQueryMachineFactoryImpl();
            boolean timed = TimedRSService.isLoggerEnabled();
            if (timed) {
                return new TimedRSService(c8Connection, portalFactory);
            }
            return new RSService(c8Connection, portalFactory);
        }

    };

    public static RSServiceFactory getInstance() {
        return instance;
    }

    /**
     * The contract allows CMException, which the report runner factory handles by falling back to
     * its CCS runner.
     */
    public abstract RSService create(Hashtable cookies, C8Connection c8Connection) throws CMException;

}
