/*
 * Runs a drill-through report for the session user. Each constructor builds a RenderRow from the
 * portal item, inserts it into the mobile database and increments the session's running-report
 * count. run() later moves the request through the monitoring controller, picks a runner and runs
 * the report. Its finally block marks completion, logs history and the audit outcome, and
 * decrements the count. The count is decremented only in run(), so each constructed instance needs
 * exactly one run() call to keep the count balanced.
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
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.generator.input.mht.MhtReport;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.runner.ReportRunner;
import com.norbevia.mobile.server.runner.ReportRunnerFactoryCreator;
import com.norbevia.mobile.server.runner.RunnerFactoryCreatorImpl;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;

public class DrillThroughRunnable extends BaseRunnable {
    private static final Class CLASS = DrillThroughRunnable.class;

    /**
     * Holds the same value as BaseRunnable's prompts field of the same name.
     */
    private final String prompts;
    private final IDrillthroughContext drillContext;
    /**
     * Feeds the output type mask. For item type 57 it also selects the active runner factory in
     * run().
     */
    private final boolean forceCMS;
    
    /**
     * Takes the drill parameters from the context and stores the request passport in the row. It
     * also links the new render to a source render when one is named in the request.
     */
    public DrillThroughRunnable(String outputFormat, ISCRequest request, IMobileDatabase database, C8Connection c8Connection, IInputStreamFactory inFact, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, String prompts, C8.PortalItem item, IThreadPool threadPool, IDrillthroughContext context, SCReportManager reportManager, boolean forceCMS) throws CMException {
        super(CLASS, outputFormat, request, database, c8Connection, inFact, c8Configuration, tmpStore, configuration, prompts, item, reportManager);
        this.prompts = prompts;
        this.forceCMS = forceCMS;

        VM.log(CLASS, 0, "drillthrough context: " + context);
        drillContext = context;
        // Base value 2; when prompts are present, 0x10 is added, giving 18 (0x12).
        int sourceType = 2;
        if (prompts != null && prompts.length() != 0) {
            // prompts were passed along: flag the source code accordingly
            sourceType |= 0x10;
        }
        String baseDoc;
        // Item type 57 uses the MhtReport default base document; every other type uses the wrapper
        // page name from generateWrapperPageName(1).
        if (item.itemType == 57) {
            baseDoc = MhtReport.DEFAULT_BASEDOC;
        } else {
            baseDoc = ReportCompiler.generateWrapperPageName(1);
        }
        
        this.renderRow = new RenderRow();
        renderRow.setField(RenderRow.RenderField.OWNER_ID, session.getUserId())
                .setField(RenderRow.RenderField.LABEL, ReportRunner.buildDefaultReportLabel(item.sourcePath))
                .setField(RenderRow.RenderField.STOREID, item.storeID)
                .setField(RenderRow.RenderField.CMPATH, item.cmPath)
                .setField(RenderRow.RenderField.SOURCEPATH, item.sourcePath)
                .setField(RenderRow.RenderField.DESCRIPTION, item.defaultDescription)
                .setField(RenderRow.RenderField.SOURCECODE, sourceType)
                .setField(RenderRow.RenderField.BASEDOC, baseDoc)
                .setField(RenderRow.RenderField.PORTALITEM_TYPE, item.itemType)
                .setField(RenderRow.RenderField.OUTPUT_TYPE_MASK, OutputTypeManager.getInstance().getGeneratedPageOutputTypeForPlatform(session.getPlatformID(), item.itemType, forceCMS))
                .setField(RenderRow.RenderField.PASSPORT, request.getCookies().getPassport())
                .setField(RenderRow.RenderField.DRILLPARAMS, drillContext.generateParmasString());

        // Inserted before the drill link below and before run(), both of which read RENDERID from
        // this row.
        database.insertRender(renderRow);

        // The source render id is optional. A non-numeric value such as "abc" is logged at level 3
        // and skipped, and the render still proceeds without a drill link.
        String srcid = request.getStringParameter(CMUrlConstants.PARAM_SOURCE_RENDER_ID, null);
        if (srcid != null) {
            // link this render to the render it was drilled from
            try {
                int srcRenderId = Integer.parseInt(srcid);
                    database.insertDrill(srcRenderId, renderRow.getIntField(RenderRow.RenderField.RENDERID), drillContext.generateParmasString(), 0);
            } catch (NumberFormatException e) {
                VM.log(CLASS, 3, "invalid source render id: " + srcid);
            }
        }
        session.incrementRunningReports();
    }

    /**
     * Differs from the first constructor in four ways. Drill parameters come from the signature
     * argument instead of the context, no PASSPORT field is set, the row is inserted for an
     * explicit array holding the session user, and no source-render link is made.
     */
    public DrillThroughRunnable(String outputFormat, ISCRequest request, IMobileDatabase database, C8Connection c8Connection, IInputStreamFactory inFact, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, String prompts, C8.PortalItem item, IThreadPool threadPool, IDrillthroughContext context, SCReportManager reportManager, String signature, boolean forceCMS) throws CMException {
        super(CLASS, outputFormat, request, database, c8Connection, inFact, c8Configuration, tmpStore, configuration, prompts, item, reportManager);
        this.prompts = prompts;
        this.forceCMS = forceCMS;

        VM.log(CLASS, 0, "drillthrough context: " + context);
        drillContext = context;
        int sourceType = 2;
        if (prompts != null && prompts.length() != 0) {
            // prompts were passed along: flag the source code accordingly
            sourceType |= 0x10;
        }
        String baseDoc;
        if (item.itemType == 57) {
            baseDoc = MhtReport.DEFAULT_BASEDOC;
        } else {
            baseDoc = ReportCompiler.generateWrapperPageName(1);
        }
        
        this.renderRow = new RenderRow().setField(RenderRow.RenderField.OWNER_ID, session.getUserId())
                .setField(RenderRow.RenderField.LABEL, ReportRunner.buildDefaultReportLabel(item.sourcePath))
                .setField(RenderRow.RenderField.STOREID, item.storeID)
                .setField(RenderRow.RenderField.CMPATH, item.cmPath)
                .setField(RenderRow.RenderField.SOURCEPATH, item.sourcePath)
                .setField(RenderRow.RenderField.DESCRIPTION, item.defaultDescription)
                .setField(RenderRow.RenderField.SOURCECODE, sourceType)
                .setField(RenderRow.RenderField.DRILLPARAMS, signature)
                .setField(RenderRow.RenderField.PORTALITEM_TYPE, item.itemType)
                .setField(RenderRow.RenderField.BASEDOC, baseDoc)
                .setField(RenderRow.RenderField.OUTPUT_TYPE_MASK, OutputTypeManager.getInstance().getGeneratedPageOutputTypeForPlatform(session.getPlatformID(), item.itemType, forceCMS));
        // renderRow is replaced by the row insertRender returns, so later reads such as run()'s
        // RENDERID use that object.
        renderRow = database.insertRender(new int[] {session.getUserId()}, renderRow);
        session.incrementRunningReports();
    }

    @Override
	public void run() {
        int rrId = renderRow.getIntField(RenderRow.RenderField.RENDERID);

        try {    
            // History activity 2 is logged here with the render id; activity 3 follows in finally.
            this.historyLogger.logActivity(session.getUserId(), 2, rrId, "");

            auditLogger.logDrillThroughStart(request, item, session);

            // promote from queued request to in-progress request
            c8Configuration.getMonitoringController().promoteToInProgressRequest(rrId);

            // actually run the report
            ReportRunnerFactoryCreator factory = RunnerFactoryCreatorImpl.getInstance();
            IC8ReportRunner runner;
			// The active runner factory is used only when the item is type 57 and forceCMS is set;
			// every other case uses the regular factory. Both paths pass the "cam_passport"
			// cookie.
			if ((item != null) && (item.itemType == 57)  && (forceCMS)) {
				runner = factory.getActiveRunnerFactory().create(request, renderRow, item, session,
						c8Connection, (String)cookies.get( "cam_passport" ), inFact, database, null,
						c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, null);
			} else {
				runner = factory.getRegularRunnerFactory().create(null, request, renderRow, item, session, c8Connection, (String) cookies.get("cam_passport"), inFact, database,
						c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, true, true, null, forceCMS);
			}

            runner.setThrowPromptException(true);
            // Output is targeted only at the session user.
            int[] targetUserIDs = new int[] { session.getUserId() };

            runner.runReport(c8Connection, targetUserIDs, outputFormat);
        } catch (Exception ex) {
            String msg = "failed to run drillthrough report: " + item.cmPath;
            VM.log(CLASS, 3, msg, ex);

            this.exception = ex;
        } finally {
            // notify the render watcher (if present)
            if(renderWatcher != null) {
                renderWatcher.setComplete();
                RenderWatcher.discard(renderWatcher);
            }
            // demote us to [completed] request
            c8Configuration.getMonitoringController().promoteToCompletedRequest(rrId);
            this.historyLogger.logActivity(session.getUserId(), 3, rrId, "");

            // The audit outcome depends only on whether the catch block stored an exception.
            if (exception == null) {
                auditLogger.logDrillThroughComplete(request, item, session);
            } else {
                auditLogger.logDrillThroughFailed(request, item, session, exception);
            }

            // Balances the increment made in the constructor, and because it sits in finally it
            // runs on failure too.
            session.decrementRunningReports();
        }
    }
}
