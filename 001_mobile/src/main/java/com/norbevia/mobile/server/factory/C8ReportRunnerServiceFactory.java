/*
 * Creates report runner services through one shared factory object. The main entry point always
 * builds a CCS runner, tries to obtain an RS service, builds a viewer service, then picks one of
 * the three as the core runner from the requested runner type and wraps that core in a
 * C8ReportRunnerService. Every runner the anonymous implementation returns goes through a helper
 * that adds a timing decorator when the timed runner's logger is enabled. Callers may therefore
 * get the plain or the timed object and should rely only on the IC8ReportRunnerService interface.
 */
package com.norbevia.mobile.server.factory;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.c8.MemoPartComposite;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.drill.IDrillUpDownParam;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.bus.CCSService;
import com.norbevia.mobile.server.bus.RSService;
import com.norbevia.mobile.server.bus.ViewerService;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.perflog.TimedC8ReportRunnerService;
import com.norbevia.mobile.server.runner.service.C8CCSReportRunnerService;
import com.norbevia.mobile.server.runner.service.C8RSVPReportRunnerService;
import com.norbevia.mobile.server.runner.service.C8ReportRunnerService;
import com.norbevia.mobile.server.runner.service.C8ScheduledReportRunnerService;
import com.norbevia.mobile.server.runner.service.C8ViewerReportRunnerService;

import java.util.Hashtable;

public abstract class C8ReportRunnerServiceFactory {

    /**
     * The sole implementation is this anonymous subclass, created once at class initialisation; it
     * declares no fields, so each call works only on its arguments.
     */
    private static final C8ReportRunnerServiceFactory instance = new C8ReportRunnerServiceFactory() {

        @Override
        public IC8ReportRunnerService createC8ReportRunner(String runnerServiceType, String reportType, ISCRequest request, IDrillthroughContext drillContext, IDrillUpDownParam drillUpDownContext,
                String stateData, C8Connection c8Connection, IInputStreamFactory inFact, IC8Configuration c8Configuration, IPersistenceStore tmpStore, Hashtable cookies,
                String promptAnswers, IRenderRow renderRow) {

            // Read before the try block, and reused both for the CCS endpoint and as the
            // dispatcher URL handed to the CCS and viewer runners.
            String dispatcherUrl = c8Configuration.getC8DispatcherUrl();

            try {
                // Without a drill up/down context the CCS service gets a null direction, a null
                // drill context and a widget id of -1.
                String dir = null;
                String context = null;
                int widgetId = -1;
                if (drillUpDownContext != null) {
                    dir = drillUpDownContext.getDirection();
                    context = drillUpDownContext.getDrillContext();
                    widgetId = drillUpDownContext.getWidgetId();
                }

                // The CCS endpoint is the dispatcher URL with "/rds" appended; a null dispatcher
                // URL would give the text "null/rds" through string concatenation.
                CCSService ccsService = new CCSService(request, cookies, dispatcherUrl + "/rds", inFact, dir, context, widgetId, stateData);
                // The CCS runner is built on every call, even when another core is chosen, because
                // it is the fallback for every other case. It comes from the public factory
                // method, so it is already timing-wrapped when the logger is on, and the outer
                // wrapService call below adds a second timing layer.
                IC8ReportRunnerService ccsRunnerService = C8ReportRunnerServiceFactory.getInstance().createC8CCSReportRunner(ccsService, reportType, dispatcherUrl, promptAnswers, c8Connection,
                        tmpStore, drillContext);

                RSService rsService;
                try {
                    // A failure to create the RS service is not fatal: rsService becomes null,
                    // which later steers an "rsvp" request to the CCS runner.
                    rsService = RSServiceFactory.getInstance().create(cookies, c8Connection);
                }
                catch (CMException e) {
                    rsService = null;
                }

                ViewerService viewerService = new ViewerService(request, c8Configuration.getC8DispatcherUrl(),c8Configuration.getC8GatewayUrl(), inFact, c8Configuration.getHtml5PromptsFlag());

                IC8ReportRunnerService coreRunnerService;

                // "viewer" in any case gives the viewer runner; "rsvp" in any case gives an RSVP
                // runner with HTML output, but only when the RS service exists; anything else,
                // including unknown text, a null type or "RSVP" after RS creation failed, falls
                // back to the CCS runner.
                if (runnerServiceType != null) {
                    // A constructor result cannot be null, so this branch depends only on the type
                    // string.
                    if (runnerServiceType.equalsIgnoreCase("viewer") && viewerService != null) {
                        coreRunnerService = C8ReportRunnerServiceFactory.getInstance().createC8ViewerReportRunner(viewerService, reportType, dispatcherUrl, promptAnswers, c8Connection, tmpStore, drillContext);
                    }
                    else if (runnerServiceType.equalsIgnoreCase("rsvp") && rsService != null) {
                        coreRunnerService = C8ReportRunnerServiceFactory.getInstance().createC8RSVPReportRunner(rsService, c8Connection, tmpStore, "HTML");
                    }
                    else {
                        coreRunnerService = ccsRunnerService;
                    }
                }
                else {
                    // runnerServiceType is null
                    coreRunnerService = ccsRunnerService;
                }

                // The chosen core is decorated with the persistence store, and the result is
                // timing-wrapped once more before return.
                IC8ReportRunnerService service = new C8ReportRunnerService(coreRunnerService, tmpStore);
                return wrapService(service);
            }
            catch (CMException cm) {
                // Any CMException left unhandled in the try block reaches callers as an unchecked
                // RuntimeException carrying the same message and the original as its cause.
                throw new RuntimeException(cm.getMessage(), cm);
            }
        }

        @Override
        public IC8ReportRunnerService createC8CCSReportRunner(CCSService ccsService, String reportType, String dispatcherUrl, String promptAnswers, C8Connection c8Connection,
                IPersistenceStore tmpStore, IDrillthroughContext drillContext) {
            IC8ReportRunnerService service = new C8CCSReportRunnerService(ccsService, reportType, dispatcherUrl, promptAnswers, c8Connection, tmpStore, drillContext);
            return wrapService(service);
        }

        @Override
        public IC8ReportRunnerService createC8ViewerReportRunner(ViewerService viewerService, String reportType, String dispatcherUrl, String promptAnswers, C8Connection c8Connection,
                IPersistenceStore tmpStore, IDrillthroughContext drillContext) {

            IC8ReportRunnerService service = new C8ViewerReportRunnerService(viewerService, reportType, dispatcherUrl, promptAnswers, c8Connection, tmpStore, drillContext);
            return wrapService(service);
        }

        @Override
        public IC8ReportRunnerService createC8RSVPReportRunner(RSService rs, C8Connection c8Connection, IPersistenceStore tmpStore, String reportOutputType) {

            // The output type is passed through as given; the main entry point always asks for
            // "HTML".
            IC8ReportRunnerService service = new C8RSVPReportRunnerService(rs, c8Connection, tmpStore, reportOutputType);
            return wrapService(service);
        }

        @Override
        public IC8ReportRunnerService createC8ScheduledReportRunner(IPersistenceStore tmpStore, IMultiPartStreamProvider inputStream, MemoPartComposite mp, MemoPartComposite context,
                String viewerHTMLWrapper) {

            IC8ReportRunnerService service = new C8ScheduledReportRunnerService(tmpStore, inputStream, mp, context, viewerHTMLWrapper);
            return wrapService(service);
        }

        @Override
        public IC8ReportRunnerService createC8ScheduledReportRunner(IPersistenceStore tmpStore, IMultiPartStreamProvider inputStream, MemoPartComposite mp) {

            // The shorter overload passes null for the context part and the viewer HTML wrapper,
            // and relies on the five-argument form for timing so the runner is wrapped only once.
            return createC8ScheduledReportRunner(tmpStore, inputStream, mp, null, null);
        }

        // wraps the report runner in a timing class if its logger is enabled.
        private IC8ReportRunnerService wrapService(IC8ReportRunnerService service) {

            // The logger state is read on each call rather than cached, so each runner reflects
            // the state at the moment it was built.
            boolean timed = TimedC8ReportRunnerService.isLoggerEnabled();
            if (timed) {
                service = new TimedC8ReportRunnerService(service);
            }
            return service;
        }

    };

    public static C8ReportRunnerServiceFactory getInstance() {
        return instance;
    }

    public abstract IC8ReportRunnerService createC8ReportRunner(String runnerServiceType, String reportType, ISCRequest request, IDrillthroughContext drillContext,
            IDrillUpDownParam drillUpDownContext, String stateData, C8Connection c8Connection, IInputStreamFactory inFact, IC8Configuration c8Configuration, IPersistenceStore tmpStore,
            Hashtable cookies, String promptAnswers, IRenderRow renderRow);

    public abstract IC8ReportRunnerService createC8CCSReportRunner(CCSService ccsService, String reportType, String dispatcherUrl, String promptAnswers, C8Connection c8Connection,
            IPersistenceStore tmpStore, IDrillthroughContext drillContext);

    public abstract IC8ReportRunnerService createC8ViewerReportRunner(ViewerService viewerService, String reportType, String dispatcherUrl, String promptAnswers, C8Connection c8Connection,
            IPersistenceStore tmpStore, IDrillthroughContext drillContext);

    public abstract IC8ReportRunnerService createC8RSVPReportRunner(RSService rs, C8Connection c8Connection, IPersistenceStore tmpStore, String reportOutputType);

    public abstract IC8ReportRunnerService createC8ScheduledReportRunner(IPersistenceStore tmpStore, IMultiPartStreamProvider inputStream, MemoPartComposite mp, MemoPartComposite context,
            String viewerHTMLWrapper);

    public abstract IC8ReportRunnerService createC8ScheduledReportRunner(IPersistenceStore tmpStore, IMultiPartStreamProvider inputStream, MemoPartComposite mp);

}
