/*
 * Builds active report runners. When the timing logger is enabled it builds a
 * TimedActiveReportRunner, and otherwise a plain ActiveReportRunner. Every runner is initialised
 * with a report service before it is returned. The interactive path chooses a viewer-based service
 * when fidelity is enabled for the session's platform and the item type, and an RSVP service
 * otherwise. The scheduled path passes null for the drill context, prompts and render watcher,
 * marks a timed runner as scheduled, and forwards the caller's service unchanged.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.bus.RSService;
import com.norbevia.mobile.server.bus.ViewerService;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.factory.C8ReportRunnerServiceFactory;
import com.norbevia.mobile.server.factory.RSServiceFactory;
import com.norbevia.mobile.server.perflog.TimedActiveReportRunner;

import java.util.Hashtable;

public class ActiveReportRunnerFactoryImpl implements ActiveReportRunnerFactory {

    /**
     * Unpacks each field of RunProperties into the long-form create, so both entry points build
     * identical runners.
     */
    @Override
    public IC8ReportRunner create(RunProperties runProperties, ReportRunnerFactoryCreator factoryCreator, C8PortalTreeQueryMachineFactory c8PortalTreeQueryMachineFactory) throws CMException {
        return create(runProperties.request, runProperties.renderRow, runProperties.portalItem, runProperties.session, runProperties.c8Connection, runProperties.passport, runProperties.inFact,
                            runProperties.database, runProperties.drillContext, runProperties.c8Configuration, runProperties.tmpStore, runProperties.configuration, runProperties.cookies,
                            runProperties.reportManager,runProperties.prompts, runProperties.renderWatcher);
    }

    @Override
    public IC8ReportRunner create(ISCRequest request, IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session, C8Connection c8Connection, String passport,
            IInputStreamFactory inFact,
            IMobileDatabase database, IDrillthroughContext drillContext, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, Hashtable<?, ?> cookies,
            SCReportManager reportManager, String prompts, RenderWatcher renderWatcher) throws CMException {
        ActiveReportRunner runner;

        // TimedActiveReportRunner is assigned to an ActiveReportRunner variable, so it is a
        // subclass. It receives exactly the same arguments as the plain runner.
        if (TimedActiveReportRunner.isLoggerEnabled()) {
            runner = new TimedActiveReportRunner(request, renderRow, portalItem, session, c8Connection, passport,
                    inFact, database, drillContext, c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, renderWatcher);
        }
        else {
            runner = new ActiveReportRunner(request, renderRow, portalItem, session, c8Connection, passport, inFact,
                    database, drillContext, c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, renderWatcher);
        }

        IC8ReportRunnerService rs;

        // The fidelity check uses the session's platform ID and the item type. The viewer service
        // is built from the dispatcher and gateway URLs and the HTML5 prompts flag, and wrapped
        // for MHT with the prompts and drill context.
        if (OutputTypeManager.getInstance().isFidelityEnabled(session.getPlatformID(), portalItem.itemType)) {
            ViewerService viewerService = new ViewerService(request, c8Configuration.getC8DispatcherUrl(), c8Configuration.getC8GatewayUrl(), inFact, c8Configuration.getHtml5PromptsFlag());
            rs = C8ReportRunnerServiceFactory.getInstance().createC8ViewerReportRunner(viewerService,"MHT", c8Configuration.getC8DispatcherUrl(), prompts, c8Connection, tmpStore, drillContext);
        } else {
            // create an RSVP ReportService
            RSService rsService = RSServiceFactory.getInstance().create(cookies, c8Connection);
            rs = C8ReportRunnerServiceFactory.getInstance().createC8RSVPReportRunner(rsService, c8Connection, tmpStore, "HTML");
        }

        // rs is assigned in both branches, so the runner is initialised with the service chosen
        // here.
        runner.initWithReportService(rs);

        return runner;
    }

    @Override
    public IC8ReportRunner createScheduled(ISCRequest request, IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session,
            C8Connection c8Connection, String passport,
            IInputStreamFactory inFact, IMobileDatabase database, IC8Configuration c8Configuration,
            IPersistenceStore tmpStore, IConfiguration configuration, Hashtable<?, ?> cookies, SCReportManager reportManager, IC8ReportRunnerService service) throws CMException {
        ActiveReportRunner runner;

        if (TimedActiveReportRunner.isLoggerEnabled()) {
            // Scheduled runs have no drill context, prompts or render watcher, so those are passed
            // as null. A timed runner is also flagged as a scheduled run.
            runner = new TimedActiveReportRunner(request, renderRow, portalItem, session, c8Connection, passport,
                    inFact, database, null, c8Configuration, tmpStore, configuration, cookies, reportManager, null, null);
            ((TimedActiveReportRunner)runner).setRunScheduledReport(true);
        }
        else {
            runner = new ActiveReportRunner(request, renderRow, portalItem, session, c8Connection, passport,
                    inFact, database, null, c8Configuration, tmpStore, configuration, cookies, reportManager, null, null);
        }

        // The caller's service is passed through as is. A null value makes initWithReportService
        // build an RSVP service.
        runner.initWithReportService(service);

        return runner;
    }
}
