/*
 * Builds shortcut runners; each call resolves the shortcut's source right away.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.common.CMException;

public class ShortcutReportRunnerFactoryImpl implements ShortcutReportRunnerFactory {

    /**
     * Any CMException thrown while finding the source propagates to the caller, and no runner is
     * returned.
     */
    public IC8ReportRunner create(RunProperties runProperties, ReportRunnerFactoryCreator factoryCreator,
            C8PortalTreeQueryMachineFactory portalTreeFactory) throws CMException {
        // The new runner finds the source in its constructor and delegates to that source's
        // runner.
        return new ShortcutReportRunner(runProperties, factoryCreator, portalTreeFactory);
    }
    
}
