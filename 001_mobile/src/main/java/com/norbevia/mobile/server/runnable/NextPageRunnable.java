/*
 * Fetches the next page of a report that is already running. It reuses the caller's existing
 * render row instead of inserting a new one. The constructor passes null prompts to the base and
 * raises the session's running-report count. run() builds a regular runner that is tied to the
 * user inbox and set to throw on prompts, then runs it for the session user. Its finally block
 * completes and discards the watcher, marks the request completed, logs the history end entry and
 * the audit result, and lowers the count.
 */
package com.norbevia.mobile.server.runnable;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.runner.RunnerFactoryCreatorImpl;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;

public class NextPageRunnable extends BaseRunnable {

    private static final Class CLASS = NextPageRunnable.class;

    /**
     * setRenderWatcher() and run() in this class both use this field. The runner gets the same
     * watcher that the finally block later completes.
     */
    protected RenderWatcher renderWatcher;

    public NextPageRunnable(String outputFormat, ISCRequest request, IMobileDatabase database, C8Connection c8Connection, IInputStreamFactory inFact,
            IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, C8.PortalItem item, IThreadPool threadPool,
            SCReportManager reportManager, IRenderRow renderRow) throws CMException {

        super(CLASS, outputFormat, request, database, c8Connection, inFact, c8Configuration, tmpStore, configuration, null, item, reportManager);

        // reuse the given render row
        this.renderRow = renderRow;
        // The decrement is in the finally block of run(), so each instance has to be run for the
        // session count to return to its prior value.
        session.incrementRunningReports();

    }

    public void setRenderWatcher(RenderWatcher rw) {
        this.renderWatcher = rw;
    }

    public void run() {
        // Read before the try so that the finally block can mark this render completed even when
        // the runner fails.
        final int rrId = renderRow.getIntField(RenderField.RENDERID);

        try {

            auditLogger.logFetchNextPageStart(request, item, session);
            c8Configuration.getMonitoringController().promoteToInProgressRequest(rrId);

            IC8ReportRunner runner = RunnerFactoryCreatorImpl.getInstance().getRegularRunnerFactory().create(null, request, renderRow, item, session, c8Connection,
                    (String) cookies.get("cam_passport"), inFact, database,
                    c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, true, true, renderWatcher, false);
            // These two settings are applied after creation and before runReport.
            runner.setRenderAssociatedWithuserInbox(true);
            runner.setThrowPromptException(true);

            final int[] targetUserIDs = new int[] { session.getUserId() };
            runner.runReport(c8Connection, targetUserIDs, outputFormat);

        } catch(Exception ex) {

            String msg = "failed to run next page for report: " + item.cmPath;
            VM.log(CLASS, 3, msg, ex);
            // Stored instead of rethrown, so logAuditInfo() can choose the failure audit and
            // callers can read it later.
            exception = ex;

        } finally {

            if(renderWatcher != null) {
                renderWatcher.setComplete();
                RenderWatcher.discard(renderWatcher);
            }
            c8Configuration.getMonitoringController().promoteToCompletedRequest(rrId);

            // log activity
            historyLogger.logActivity(session.getUserId(), 3, rrId, "");
            logAuditInfo();
            session.decrementRunningReports();
        }

    }

    /**
     * Chooses the completion or the failure audit entry from the exception stored during run(). It
     * is valid only once run() has finished the try block.
     */
    private void logAuditInfo() {
        if(exception == null) {
            auditLogger.logFetchNextPageComplete(request, item, session);
        } else {
            auditLogger.logFetchNextPageFailed(request, item, session, exception);
        }
    }
}
