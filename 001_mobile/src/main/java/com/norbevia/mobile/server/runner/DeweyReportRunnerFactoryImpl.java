/*
 * Creates a new DeweyReportRunner from the run properties on each call; the factory creator and
 * portal tree factory arguments are not used.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.common.CMException;

public class DeweyReportRunnerFactoryImpl implements DeweyReportRunnerFactory
{
    public IC8ReportRunner create(RunProperties runProperties, ReportRunnerFactoryCreator factoryCreator, C8PortalTreeQueryMachineFactory portalTreeFactory) throws CMException
    {
        return new DeweyReportRunner(runProperties);
    }
}
