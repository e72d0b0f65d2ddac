/*
 * Builds the processors that handle report output, all through one shared factory instance. The
 * dispatch method picks one of three processors from two inputs: the active-report flag overrides
 * everything, a runner type of "viewer" in any case selects the viewer processor, and every other
 * type, null included, selects the multi-output processor. Each concrete builder passes its
 * processor through a helper that adds a timing decorator when that decorator's logger is enabled.
 * The two LDX builders are never chosen by the dispatch method and are reached only by calling
 * them directly.
 */
package com.norbevia.mobile.server.factory;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.common.C8.PortalItem;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.ReportResourceHelper;
import com.norbevia.mobile.server.perflog.TimedReportOutputProcessor;
import com.norbevia.mobile.server.runner.processor.ActiveReportOutputProcessor;
import com.norbevia.mobile.server.runner.processor.LDXMutliOutputProcessor;
import com.norbevia.mobile.server.runner.processor.LdxHTMLOutputProcessor;
import com.norbevia.mobile.server.runner.processor.LdxVMOutputProcessor;
import com.norbevia.mobile.server.runner.processor.ViewerReportOutputProcessor;
import com.norbevia.mobile.vm.IVMWriter;

import java.util.Hashtable;

/**
 * The builders all take the same request, rendering, resource, configuration, storage and writer
 * arguments, so adding a parameter means changing every builder and its call in the dispatch
 * method.
 */
public abstract class ReportOutputProcessorFactory {

    /**
     * The sole implementation is this anonymous subclass, created once at class initialisation and
     * declaring no fields of its own.
     */
    private static final ReportOutputProcessorFactory instance = new ReportOutputProcessorFactory() {

        @Override
        public IReportOutputProcessor createReportOutputProcessor(String runnerServiceType, ISCRequest request, IRenderRow renderRow, PortalItem portalItem, ReportResourceHelper rrHelper,
                boolean isSeparatePages, boolean reloadExtraResources, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore,
                IMobileDatabase database, IVMWriter dbWriter, Hashtable<String, String> cookies, boolean isActiveReport) {
            IReportOutputProcessor processor;

            // The active-report flag is tested first, so a request marked active with runner type
            // "viewer" still gets the active processor.
            if (isActiveReport) {
                processor = createActiveReportOutputProcessor(request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration, tmpStore,
                        database, dbWriter, cookies);
            }
            else if (runnerServiceType != null) {
                // Matching ignores case, so "Viewer" and "VIEWER" both select the viewer
                // processor.
                if (runnerServiceType.equalsIgnoreCase("viewer")) {
                    processor = createViewerReportOutputProcessor(request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration, tmpStore,
                            database, dbWriter, cookies);
                }
                else {
                    // Any other type lands here; "rsvp", which gets its own runner in the report
                    // runner factory, shares the multi-output processor.
                    processor = createFullReportOutputProcessor(request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration, tmpStore,
                            database, dbWriter, cookies);
                }
            }
            else {
                // A null type also gets the multi-output processor, mirroring the CCS fallback the
                // runner factory uses for a null type.
                processor = createFullReportOutputProcessor(request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration, tmpStore,
                        database, dbWriter, cookies);
            }
            // The builder already applied timing wrapping, so the result is returned as is;
            // wrapping again here would time each call twice.
            return processor;

        }

        @Override
        public IReportOutputProcessor createFullReportOutputProcessor(ISCRequest request, IRenderRow renderRow, PortalItem portalItem, ReportResourceHelper rrHelper, boolean isSeparatePages,
                boolean reloadExtraResources, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IMobileDatabase database,
                IVMWriter dbWriter, Hashtable<String, String> cookies) {
            // Built by the dispatch method for every non-active, non-viewer request.
            IReportOutputProcessor processor = new LDXMutliOutputProcessor(request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration,
                    tmpStore, database, dbWriter);

            return wrapProcessor(processor);
        }

        @Override
        public IReportOutputProcessor createViewerReportOutputProcessor(ISCRequest request, IRenderRow renderRow, PortalItem portalItem, ReportResourceHelper rrHelper, boolean isSeparatePages,
                boolean reloadExtraResources, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IMobileDatabase database,
                IVMWriter dbWriter, Hashtable<String, String> cookies) {

            // Viewer processor, chosen for runner type "viewer" on non-active reports.
            IReportOutputProcessor processor = new ViewerReportOutputProcessor(request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration,
                    tmpStore, database, dbWriter);
            return wrapProcessor(processor);
        }

        @Override
        public IReportOutputProcessor createActiveReportOutputProcessor(ISCRequest request, IRenderRow renderRow, PortalItem portalItem, ReportResourceHelper rrHelper, boolean isSeparatePages,
                boolean reloadExtraResources, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IMobileDatabase database,
                IVMWriter dbWriter, Hashtable<String, String> cookies) {

            // The only processor constructor in this factory that receives the cookie table, which
            // it takes as a final extra argument.
            IReportOutputProcessor processor = new ActiveReportOutputProcessor(request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration,
                    tmpStore, database, dbWriter, cookies);
            return wrapProcessor(processor);
        }

        // wraps the report output processor in a timing class if its
        // logger is enabled.
        private IReportOutputProcessor wrapProcessor(IReportOutputProcessor processor) {
            // The logger state is read on every call, so each processor reflects the state at the
            // time it was built; processors already returned are not changed.
            if (TimedReportOutputProcessor.isLoggerEnabled()) {
                processor = new TimedReportOutputProcessor(processor);
            }
            return processor;
        }

        @Override
        public IReportOutputProcessor createLDXDBOutputProcessor(ISCRequest request, IRenderRow renderRow, PortalItem portalItem, ReportResourceHelper rrHelper, boolean isSeparatePages,
                boolean reloadExtraResources, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IMobileDatabase database,
                IVMWriter dbWriter, Hashtable<String, String> cookies) {
            // Builds the LDX VM processor; not selected by the dispatch method, so callers needing
            // it call this builder directly, and it is still timing-wrapped.
            IReportOutputProcessor processor = new LdxVMOutputProcessor(request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration,
                    tmpStore, database, dbWriter);
            return wrapProcessor(processor);
        }

        @Override
        public IReportOutputProcessor createLDXHTMLOutputProcessor(ISCRequest request, IRenderRow renderRow, PortalItem portalItem, ReportResourceHelper rrHelper, boolean isSeparatePages,
                boolean reloadExtraResources, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IMobileDatabase database,
                IVMWriter dbWriter, Hashtable<String, String> cookies) {
            // Builds the LDX HTML processor; like the VM builder it is reachable only by a direct
            // call and goes through the same timing helper.
            IReportOutputProcessor processor = new LdxHTMLOutputProcessor(request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration,
                    tmpStore, database, dbWriter);
            return wrapProcessor(processor);
        }

    };

    /**
     * Returns the one shared instance on every call, so all callers use the same field-free
     * builder.
     */
    public static ReportOutputProcessorFactory getInstance() {
        return instance;
    }

    /**
     * isActiveReport outranks runnerServiceType, and implementations return a processor that may
     * already carry a timing decorator.
     */
    public abstract IReportOutputProcessor createReportOutputProcessor(String runnerServiceType, ISCRequest request, IRenderRow renderRow, PortalItem portalItem, ReportResourceHelper rrHelper,
            boolean isSeparatePages, boolean reloadExtraResources, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore,
            IMobileDatabase database, IVMWriter dbWriter, Hashtable<String, String> cookies, boolean isActiveReport);

    /**
     * Builds the multi-output processor that the dispatch method uses as its default.
     */
    public abstract IReportOutputProcessor createFullReportOutputProcessor(ISCRequest request, IRenderRow renderRow, PortalItem portalItem, ReportResourceHelper rrHelper, boolean isSeparatePages,
            boolean reloadExtraResources, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IMobileDatabase database,
            IVMWriter dbWriter, Hashtable<String, String> cookies);

    /**
     * Builds the viewer processor used for runner type "viewer".
     */
    public abstract IReportOutputProcessor createViewerReportOutputProcessor(ISCRequest request, IRenderRow renderRow, PortalItem portalItem, ReportResourceHelper rrHelper, boolean isSeparatePages,
            boolean reloadExtraResources, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IMobileDatabase database,
            IVMWriter dbWriter, Hashtable<String, String> cookies);

    /**
     * Builds the processor used whenever isActiveReport is true.
     */
    public abstract IReportOutputProcessor createActiveReportOutputProcessor(ISCRequest request, IRenderRow renderRow, PortalItem portalItem, ReportResourceHelper rrHelper, boolean isSeparatePages,
            boolean reloadExtraResources, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IMobileDatabase database,
            IVMWriter dbWriter, Hashtable<String, String> cookies);

    public abstract IReportOutputProcessor createLDXDBOutputProcessor(ISCRequest request, IRenderRow renderRow, PortalItem portalItem, ReportResourceHelper rrHelper, boolean isSeparatePages,
            boolean reloadExtraResources, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IMobileDatabase database,
            IVMWriter dbWriter, Hashtable<String, String> cookies);

    public abstract IReportOutputProcessor createLDXHTMLOutputProcessor(ISCRequest request, IRenderRow renderRow, PortalItem portalItem, ReportResourceHelper rrHelper, boolean isSeparatePages,
            boolean reloadExtraResources, IInputStreamFactory inFact, IConfiguration configuration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IMobileDatabase database,
            IVMWriter dbWriter, Hashtable<String, String> cookies);

}
