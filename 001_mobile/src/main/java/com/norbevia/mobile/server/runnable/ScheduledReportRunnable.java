/*
 * Creates and runs one scheduled report render. The constructor builds a RenderRow from the portal
 * item, the session and the scheduling arguments, inserts it into the database for the target
 * users, and raises the session's running-report count. run() then hands the stored row to a
 * ScheduledReportRunner. Its finally block logs completion, writes an audit record and lowers the
 * count again, so each constructed instance needs exactly one run() call to keep that counter
 * balanced.
 */
package com.norbevia.mobile.server.runnable;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.MemoPartManager;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.generator.input.mht.MhtReport;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.runner.ReportRunner;
import com.norbevia.mobile.server.runner.ScheduledReportRunner;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;

public class ScheduledReportRunnable extends BaseRunnable {

    private final static Class CLASS = ScheduledReportRunnable.class;
    /**
     * Users the render is inserted for; the same array goes to the runner and to the audit logger.
     */
    private final int[] targetUserIDs;
    private final String burstValue;
    /**
     * Handed to each ScheduledReportRunner built in run().
     */
    private final MemoPartManager m_memoPartManager;
    private final String passport;
    private final String execId;

    public ScheduledReportRunnable(ISCRequest request, IMobileDatabase database, C8Connection c8Connection, IInputStreamFactory inFact,
            IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, String passport,
            C8.PortalItem portalItem, IThreadPool threadPool, int[] targetUserIDs, String burstValue, String executionId,
            SCReportManager reportManager, MemoPartManager memoPartManager) throws CMException {

        // The fields used below but not declared here (session, item, request, cookies, the
        // loggers and exception) are inherited from BaseRunnable.
        super(CLASS, "unknown", request, database, c8Connection, inFact, c8Configuration, tmpStore, configuration, null, portalItem, reportManager);

        this.passport = passport;
        this.targetUserIDs = targetUserIDs;
        this.m_memoPartManager = memoPartManager;
        this.burstValue = burstValue;
        this.execId = executionId;

        String baseDoc = null;

        // item type 57 uses the MHT base document
        if (portalItem.itemType == 57) {
            baseDoc = MhtReport.DEFAULT_BASEDOC;
        } else {
            // Every other item type gets a generated wrapper page name instead of the MHT default.
            baseDoc = ReportCompiler.generateWrapperPageName(1);
        }

        // The output type mask for scheduled runs comes from OutputTypeManager and is stored on
        // the row, so it is fixed when the render is created.
        int outputTypeMask = OutputTypeManager.getInstance().getOutputTypesForScheduled();

        // The owner is the session user, the label is derived from the item's source path, and the
        // item's store ID, paths, description and type are copied onto the row.
        renderRow = new RenderRow()
        .setField(RenderRow.RenderField.OWNER_ID, session.getUserId())
        .setField(RenderRow.RenderField.LABEL, ReportRunner.buildDefaultReportLabel(portalItem.sourcePath))
        .setField(RenderRow.RenderField.STOREID, portalItem.storeID)
        .setField(RenderRow.RenderField.CMPATH, portalItem.cmPath)
        .setField(RenderRow.RenderField.SOURCEPATH, portalItem.sourcePath)
        .setField(RenderRow.RenderField.DESCRIPTION, portalItem.defaultDescription)
        .setField(RenderRow.RenderField.SOURCECODE, 1)
        .setField(RenderRow.RenderField.BURST_VALUE, getBurstValue()).setField(RenderRow.RenderField.BASEDOC, baseDoc).setField(RenderRow.RenderField.PORTALITEM_TYPE, portalItem.itemType)
        .setField(RenderRow.RenderField.EXECUTION_ID, execId)
        .setField(RenderRow.RenderField.OUTPUT_TYPE_MASK, outputTypeMask)
        .setField(RenderRow.RenderField.PASSPORT, passport);
        // The returned row replaces the one just built, and run() reads RENDERID from it, so this
        // reassignment must stay.
        renderRow = database.insertRender(targetUserIDs, renderRow);

        // The count is raised only after insertRender returns; if construction throws before this
        // line, the counter is untouched and no decrement is owed.
        session.incrementRunningReports();
    }

    @Override
    public void run() {

        try {

            historyLogger.logActivity(session.getUserId(), 2, renderRow.getIntField(RenderRow.RenderField.RENDERID), "");

            // A new ScheduledReportRunner is built on every run from the inherited request,
            // connection, stores and cookies, together with this instance's passport and memo part
            // manager.
            IC8ReportRunner runner = new ScheduledReportRunner(request, renderRow, item, session, c8Connection, passport,
                    inFact, database, c8Configuration, tmpStore, configuration, cookies, reportManager, m_memoPartManager);
            runner.runReport(c8Connection, targetUserIDs, outputFormat);

        } catch (Exception ex) {

            String msg = "failed to run scheduled report: " + item.cmPath;
            // Any failure is caught here rather than propagated, so the thread pool never sees it.
            VM.log(CLASS, 3, msg, ex);

            // The failure is kept in the inherited exception field so the audit call in the
            // finally block receives it.
            exception = ex;

        } finally {

            // These steps run on both success and failure, so the completion entry, the audit
            // record and the counter decrement happen once per run.
            historyLogger.logActivity(session.getUserId(), 3, renderRow.getIntField(RenderRow.RenderField.RENDERID), "");
            auditLogger.logScheduledReportRun(request, item, session, targetUserIDs, database, exception);
            session.decrementRunningReports();

        }
    }

    private String getBurstValue() {
        return burstValue;
    }
}
