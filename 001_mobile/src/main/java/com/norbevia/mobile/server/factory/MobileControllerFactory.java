/*
 * Creates the MobileController for a given MobileService through one shared factory instance.
 */
package com.norbevia.mobile.server.factory;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.bus.MobileController;
import com.norbevia.mobile.server.bus.MobileService;
import com.norbevia.mobile.server.perflog.TimedMobileController;

import groovy.util.ResourceException;
import groovy.util.ScriptException;

import java.io.IOException;

public abstract class MobileControllerFactory {
    private static final MobileControllerFactory instance = new MobileControllerFactory() {

        @Override
        public MobileController create(MobileService service) throws IOException, ScriptException, ResourceException, CMException {
            // Timing comes from a subclass rather than a wrapper, so the logger check must happen
            // before construction; checked exceptions from either constructor pass straight to the
            // caller.
            if (TimedMobileController.isLoggerEnabled()) {
                return new TimedMobileController(service);
            }
            return new MobileController(service);
        }
    };

    public static MobileControllerFactory getInstance() {
        return instance;
    }

    public abstract MobileController create(MobileService service) throws IOException, ScriptException, ResourceException, CMException;

}
