/*
 * Declares how a report runner is built from a run-properties bundle, with the factory creator and
 * the portal tree factory passed alongside.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.common.CMException;

public interface ReportRunnerFactory {
	
	public IC8ReportRunner create(RunProperties runProperties,ReportRunnerFactoryCreator factoryCreator,C8PortalTreeQueryMachineFactory portalTreeFactory) throws CMException;

}
