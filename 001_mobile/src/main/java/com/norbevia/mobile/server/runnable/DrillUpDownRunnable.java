/*
 * Runs a drill up or drill down on a report for the requesting user as a background task. The
 * constructor inserts a new render row that carries the fingerprint of the drill parameters. If
 * the request names a source render, it links the new row to it. It then raises the session's
 * running-report count. run() picks a runner by item type and runs it for the session user. Its
 * finally block completes the watcher, marks the monitoring request completed, logs history and
 * the audit outcome, and lowers the count again, which keeps the count balanced once run() has
 * been called.
 */
package com.norbevia.mobile.server.runnable;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.drill.IDrillUpDownParam;
import com.norbevia.mobile.generator.input.mht.MhtReport;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.runner.ReportRunner;
import com.norbevia.mobile.server.runner.ReportRunnerFactoryCreator;
import com.norbevia.mobile.server.runner.RunnerFactoryCreatorImpl;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;

/**
 * Each instance covers one drill request, and the render row it creates in the constructor is the
 * one that run() reports against.
 */
public class DrillUpDownRunnable extends BaseRunnable {

    private static final Class CLASS = DrillUpDownRunnable.class;
    private final String prompts;
    private final IRenderRow renderSource;
    /**
     * The fingerprint of these parameters goes into the render row, into the drill link and into
     * the regular runner, so all three get the same value.
     */
    private final IDrillUpDownParam drillUpDownParams;
    /**
     * Only the regular runner factory receives this state data; the type-57 path passes nothing in
     * its place.
     */
    private final String stateData;

    public DrillUpDownRunnable(String outputFormat, ISCRequest request, IMobileDatabase database, C8Connection c8Connection, IInputStreamFactory inFact, IC8Configuration c8Configuration,
            IPersistenceStore tmpStore, IConfiguration configuration, String prompts, C8.PortalItem item, IThreadPool threadPool, IRenderRow render,
            IDrillUpDownParam drillParams, String stateData, SCReportManager reportManager) throws CMException {

        super(CLASS, outputFormat, request, database, c8Connection, inFact, c8Configuration, tmpStore, configuration, prompts, item, reportManager);

        this.prompts = prompts;
        this.renderSource = render;
        this.drillUpDownParams = drillParams;
        this.stateData = stateData;

        // Insert initial row for drill up down

        String baseDoc;
        // Items of type 57 use the default base document of MhtReport. Every other type uses the
        // wrapper page name generated with argument 1.
        if(item.itemType == 57) {
            baseDoc = MhtReport.DEFAULT_BASEDOC;
        } else {
            baseDoc = ReportCompiler.generateWrapperPageName(1);
        }

        // SOURCECODE is fixed at 3 for drill renders. The output mask is looked up for the
        // session's platform and item type with the flag false.
        renderRow = new RenderRow().setField(RenderField.OWNER_ID, session.getUserId()).setField(RenderField.LABEL, ReportRunner.buildDefaultReportLabel(item.sourcePath))
                .setField(RenderField.STOREID, item.storeID).setField(RenderField.CMPATH, item.cmPath).setField(RenderField.SOURCEPATH, item.sourcePath)
                .setField(RenderField.DESCRIPTION, item.defaultDescription).setField(RenderField.SOURCECODE, 3)
                .setField(RenderField.BASEDOC, baseDoc).setField(RenderField.PORTALITEM_TYPE, item.itemType)
                .setField(RenderField.OUTPUT_TYPE_MASK, OutputTypeManager.getInstance().getGeneratedPageOutputTypeForPlatform(session.getPlatformID(), item.itemType, false))
                .setField(RenderField.PASSPORT, request.getCookies().getPassport())
                .setField(RenderField.DRILLPARAMS, drillUpDownParams.toFingerPrint());
        // The drill link below and run() read RENDERID from this same row object, not from the
        // return value of insertRender.
        database.insertRender(renderRow);

        String srcid = request.getStringParameter(CMUrlConstants.PARAM_SOURCE_RENDER_ID, null);
        // When the source render id parameter is missing, no drill link is written and
        // construction continues.
        if(srcid != null) {

            try {
                // A non-numeric id such as "abc" throws here. It is logged at level 3 and skipped,
                // so the render row still exists but is not linked to its source.
                int srcRenderId = Integer.parseInt(srcid);
                database.insertDrill(srcRenderId, renderRow.getIntField(RenderRow.RenderField.RENDERID), drillUpDownParams.toFingerPrint(), 0);
            } catch(NumberFormatException e) {
                VM.log(CLASS, 3, "invalid source render id: " + srcid);
            }
        }

        // The matching decrement happens in the finally block of run(). Until run() finishes, the
        // session counts this report as running.
        session.incrementRunningReports();
    }

    public void run() {

        // The id is read before the try so that the finally block can report completion against it
        // even when the runner fails.
        final int rrId = renderRow.getIntField(RenderField.RENDERID);
        try {
            // log activity
            historyLogger.logActivity(session.getUserId(), 2, rrId, "");

            auditLogger.logDrillUpDownStart(request, item, session);

            // The request is moved to in-progress here. The finally block always moves it on to
            // completed.
            c8Configuration.getMonitoringController().promoteToInProgressRequest(rrId);

            IC8ReportRunner runner = null;

            ReportRunnerFactoryCreator factory = RunnerFactoryCreatorImpl.getInstance();

            // Type 57 goes through the active runner factory with no drill parameters or state
            // data. Other types get both through the regular factory.
            if((item != null) && (item.itemType == 57)) {
                runner = factory.getActiveRunnerFactory().create(request, renderRow, item, session, c8Connection, (String) cookies.get("cam_passport"), inFact, database,
                        null, c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, null);
            } else {
                runner = factory.getRegularRunnerFactory().create(null, request, renderRow, item, session, c8Connection, (String) cookies.get("cam_passport"), inFact, database,
                        drillUpDownParams, stateData, c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, null);
            }
            // The session owner is the only target user.
            final int[] targetUserIDs = new int[] { session.getUserId() };
            runner.runReport(c8Connection, targetUserIDs, outputFormat);

        } catch(Exception ex) {
            String msg = "failed to run drill up down report: " + item.cmPath;
            VM.log(CLASS, 3, msg, ex);
            // The failure is kept in the inherited field and not rethrown, so run() returns
            // normally. The finally block and getException() report the failure instead.
            exception = ex;
        } finally {

            // The watcher is null unless one was attached before run().
            if(renderWatcher != null) {
                renderWatcher.setComplete();
                RenderWatcher.discard(renderWatcher);
            }
            c8Configuration.getMonitoringController().promoteToCompletedRequest(rrId);

            // log activity
            historyLogger.logActivity(session.getUserId(), 3, rrId, "");

            // Start and end are both audited: a completion entry when no exception was stored,
            // otherwise a failure entry that carries it.
            if(exception == null) {
                auditLogger.logDrillUpDownComplete(request, item, session);
            } else {
                auditLogger.logDrillUpDownFailed(request, item, session, exception);
            }
            session.decrementRunningReports();
        }
    }

}
