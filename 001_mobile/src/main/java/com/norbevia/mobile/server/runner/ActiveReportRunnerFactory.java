/*
 * Defines the contract for creating active report runners in two ways. The deprecated create takes
 * a drill context, prompts and a render watcher for an interactive run. createScheduled instead
 * takes a report runner service supplied by the caller and has no drill context, prompts or
 * watcher. It extends ReportRunnerFactory, whose RunProperties-based create the implementation
 * forwards to the deprecated overload.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;

import java.util.Hashtable;

public interface ActiveReportRunnerFactory extends ReportRunnerFactory {

    /**
     * In the shown implementation, this overload picks a viewer-based or an RSVP service from the
     * platform and item type before initialising the runner.
     */
    @Deprecated
    public IC8ReportRunner create(ISCRequest request, IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session, C8Connection c8Connection, String passport,
            IInputStreamFactory inFact,
            IMobileDatabase database, IDrillthroughContext drillContext, IC8Configuration c8Configuration,
            IPersistenceStore tmpStore, IConfiguration configuration, Hashtable<?, ?> cookies, SCReportManager reportManager,  String prompts, RenderWatcher renderWatcher) throws CMException;

    /**
     * The caller supplies the report runner service. In the shown implementation, a null service
     * leads the runner to build its own RSVP service during initialisation.
     */
    public IC8ReportRunner createScheduled(ISCRequest request, IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session,
            C8Connection c8Connection, String passport, IInputStreamFactory inFact, IMobileDatabase database,
            IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, Hashtable<?, ?> cookies, SCReportManager reportManager, IC8ReportRunnerService service)
            throws CMException;
}
