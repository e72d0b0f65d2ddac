/*
 * Runs active reports: isActiveReport() returns true, and the default input type is MHT. The
 * constructor records the item's cmPath as visited. initWithReportService must then be called
 * before a run, because it sets the report runner service, builds the ReportCompiler and the
 * output processor, wires them together and creates targetPaths. runReportPage runs one page
 * through the base class and passes the response to the output processor.
 * performPreCompletionTasks runs the application drill reports for any target paths not yet
 * visited, waits for each render to complete, and then releases the report.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.MemoPartManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.bus.RSService;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.factory.C8ReportRunnerServiceFactory;
import com.norbevia.mobile.server.factory.RSServiceFactory;
import com.norbevia.mobile.server.factory.ReportOutputProcessorFactory;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * Report runner for active reports.
 *
 */
public class ActiveReportRunner extends ReportRunner {

    /**
     * Stored by the setMemoPartManager override and handed to the base class only at the start of
     * each runReportPage call.
     */
    private MemoPartManager m_memoPartManager;

    /**
     * This is null until initWithReportService creates an empty set. getTargetPaths returns this
     * same set rather than a copy.
     */
    protected Set<String> targetPaths;

    /**
     * Constructor.
     *
     * @param request
     *            the ISCRequest
     * @param renderRow
     *            the RenderRow
     * @param portalItem
     *            the portal item
     * @param session
     *            the user session
     * @param c8Connection
     *            wraps c8connection details
     * @param passport
     *            the C8 passport
     * @param inFact
     *            the IInputStreamFactory
     * @param database
     *            IMobileDatabase
     * @param drillContext
     *            wraps context of drillthrough
     */
    protected ActiveReportRunner(ISCRequest request, IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session,
            C8Connection c8Connection, String passport, IInputStreamFactory inFact,
            IMobileDatabase database, IDrillthroughContext drillContext, IC8Configuration c8Configuration,
            IPersistenceStore tmpStore, IConfiguration configuration, Hashtable cookies, SCReportManager reportManager, String prompts, RenderWatcher renderWatcher) throws CMException {
        super(ActiveReportRunner.class, request, renderRow, portalItem, session, c8Connection, passport, inFact, database,
                drillContext, c8Configuration, tmpStore, configuration, reportManager, prompts, false, renderWatcher);
        // defaultInput is passed to the ReportCompiler as its input type in initWithReportService.
        defaultInput = "MHT";
        defaultOutput = "res";

        // Because this report's own path is recorded as visited, performPreCompletionTasks skips
        // any drill target that points back to it.
        reportManager.getVisitedSearchPaths().add(portalItem.cmPath);
    }

    String defaultOutput;

    public void initWithReportService(IC8ReportRunnerService service) throws CMException {

        // With a null service, the runner builds its own RSVP service from the cookies and the
        // connection with output "HTML". Otherwise it uses the caller's service.
        if (service == null) {

            // create an RSVP ReportService
            RSService rs = RSServiceFactory.getInstance().create(cookies, c8Connection);
            IC8ReportRunnerService reportRunnerService = C8ReportRunnerServiceFactory.getInstance().createC8RSVPReportRunner(rs, c8Connection, tmpStore, "HTML");
            setReportRunnerService(reportRunnerService);

        } else {
            setReportRunnerService(service);
        }

        // Read back through the getter so both branches continue with the same service.
        IC8ReportRunnerService reportRunnerService = getReportRunnerService();

        // The compiler takes the service's multipart input stream, so the service must be set
        // before this line.
        ReportCompiler reportCompiler = new ReportCompiler(defaultInput, getPortalItem().defaultName, getPortalItem().itemType, inFact, tmpStore, cookies, dbWriter, reportRunnerService.getMultiPartInputStream(), maxImageSize, false,
                c8Configuration.getC8DispatcherUrl(), c8Configuration.getTempDirectory());

        // The output processor is built from the render row, the item and the base-class flags.
        // The compiler is attached so the processor can use it when handling output.
        IReportOutputProcessor reportOutputProcessor = ReportOutputProcessorFactory.getInstance().createReportOutputProcessor(null, request, renderRow, getPortalItem(), null, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration, tmpStore, database, dbWriter,
                cookies, true);
        reportOutputProcessor.setReportCompiler(reportCompiler);

        setReportOutputProcessor(reportOutputProcessor);

        // Reset to an empty set on every initialisation, so paths from a previous init are
        // dropped.
        targetPaths = new HashSet<String>();

        // The output processor acts as report processor host so it can monitor the contents of the report (like searching for application drills).
        reportCompiler.setReportProcessorHost(getReportOutputProcessor());
    }

    @Override
    protected boolean isActiveReport() {
        return true;
    }

    @Override
    /*
     * Run the report
     */
    public IRunResponse runReportPage(int pageIndex, C8Connection c8Connection, int[] targetUserIDs, String promptResponses, String outputFormat, String buxRootTempFilename, boolean isBuxDashboard) throws CMException {

        // The locally held memo part manager is pushed to the base class before every run, so a
        // manager set after construction still takes effect.
        super.setMemoPartManager(m_memoPartManager);

        // run the report service
        IRunResponse runResponse = performReportRun(pageIndex, promptResponses, buxRootTempFilename, outputFormat);

        // The prompt-page flag is written to the row before output processing, so the processor
        // sees the current value.
        renderRow.setField(RenderRow.RenderField.IS_PROMPT_PAGE, runResponse.getIsPromptPage());

        getReportOutputProcessor().processReportOutput(pageIndex, runResponse, targetUserIDs, c8Connection, promptResponses, maxPages, buxRootTempFilename, false);

        return runResponse;

    }

    public Set<String> getTargetPaths() {
        return targetPaths;
    }

    @Override
    /* Runs the application drill targets of this report, waits until they are rendered, then releases the report. */
    protected void performPreCompletionTasks() throws CMException {
        // Before initWithReportService has run, this returns without running drills and without
        // calling releaseReport.
        if(targetPaths == null) {
            return;
        }

        Queue<IRenderRow> renderRows = new LinkedList<IRenderRow>();

        // Each unvisited path is looked up in the session's portal tree and run as an application
        // drill report. The returned render rows are queued so they can all run before any waiting
        // starts.
        for(String path: targetPaths) {
            // Skip if the report has previously opened this path
            if(reportManager.getVisitedSearchPaths().contains(path)) {
                continue;
            }

            C8.PortalItem item = session.getC8PortalTree().findItem(null, path, null);

            IRenderRow renderRow = reportManager.runApplicationDrillReport(null, request, c8Connection, null, "", item);
            renderRows.add(renderRow);
        }

        // Block until each of the runners complete
        while(!renderRows.isEmpty()) {
            IRenderRow renderRow = renderRows.remove();

            while (!RenderWatcher.isRenderComplete(renderRow.getIntField(RenderRow.RenderField.RENDERID), 5)) {
                // loop until the report is fully rendered
            }
        }

        // The report is released only after all drill renders have finished.
        releaseReport();
    }

    private boolean isReportSpec(String location) {
        return ApplicationDrillProcessor.IROT_REPORT_SPEC_PATH.equals(location);
    }

    private Set<String> processApplicationDrills(byte[] resourceBytes, String location, String encoding) {
        ApplicationDrillProcessor appDrillProcessor = new ApplicationDrillProcessor();
        return appDrillProcessor.processApplicationDrills(resourceBytes, location, encoding);
    }

    @Override
    public void setMemoPartManager(MemoPartManager memoPartManager) {
        m_memoPartManager = memoPartManager;
    }

}
