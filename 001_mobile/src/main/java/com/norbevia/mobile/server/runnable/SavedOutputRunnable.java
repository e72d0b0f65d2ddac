/*
 * Serves a saved report output instead of running a report. The constructor builds a processor
 * factory over the shared services. It asks that factory for a processor for the request's
 * soStoreId and the item, takes the processor's render row and raises the session's running-report
 * count. run() asks the processor for the saved-output render, which replaces renderRow. Its
 * finally block completes the watcher, marks the monitoring request completed and lowers the
 * count. No audit calls are made.
 */
package com.norbevia.mobile.server.runnable;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.savedOutput.processor.ISavedOutputProcessorFactory;
import com.norbevia.mobile.server.savedOutput.processor.SOProcessorFactoryFactoryImp;
import com.norbevia.mobile.server.savedOutput.processor.SavedOutputProcessor;
import com.norbevia.mobile.vm.VM;

public class SavedOutputRunnable extends BaseRunnable {

    private static final Class CLASS = SavedOutputRunnable.class;
    private ISavedOutputProcessorFactory sopFacotry;
    private final String soStoreID;
    private final SavedOutputProcessor savedoutputHandler;

    public SavedOutputRunnable(String outputFormat, ISCRequest request, IMobileDatabase database, C8Connection c8Connection, IInputStreamFactory inFact, IC8Configuration c8Configuration,
            IPersistenceStore tmpStore, IConfiguration configuration, String prompts, C8.PortalItem item, SCReportManager reportManager) throws CMException {

        super(CLASS, outputFormat, request, database, c8Connection, inFact, c8Configuration, tmpStore, configuration, prompts, item, reportManager);

        sopFacotry = new SOProcessorFactoryFactoryImp().createSavedOutputProcessorFactory(database, inFact, configuration, c8Configuration, tmpStore);
        // If the request has no soStoreId parameter, the processor is looked up with an empty
        // string.
        soStoreID = request.getStringParameter(new String[] {"soStoreId"}, "");

        savedoutputHandler = sopFacotry.getSavedOutputProcessor(request, soStoreID, item);

        // This initial row supplies the RENDERID that run() reports against.
        renderRow = savedoutputHandler.getRenderRow();

        session.incrementRunningReports();

    }

    public void run() {
        // The burst value is null when the parameter is absent, and it is passed to the processor
        // as it is.
        String burstValue = request.getStringParameter(CMUrlConstants.PARAM_BURSTVALUE, null);
        // The id is taken before renderRow is replaced, so the monitoring calls refer to the
        // processor's original row.
        final int rrId = renderRow.getIntField(RenderField.RENDERID);

        try {
            // No history calls are made here, unlike the report runnables.
            c8Configuration.getMonitoringController().promoteToInProgressRequest(rrId);
            // On success renderRow points to the saved-output render. On failure it keeps the
            // constructor's row, and the exception is stored.
            renderRow = getSavedOutputRender(request, session.getPlatformID(), session.getUserId(), soStoreID, item, burstValue);
        } catch(Exception ex) {

            String msg = "failed to run drillthrough report: " + item.cmPath;
            VM.log(CLASS, 3, msg, ex);
            exception = ex;

        } finally {

            if(renderWatcher != null) {
                renderWatcher.setComplete();
                RenderWatcher.discard(renderWatcher);
            }
            c8Configuration.getMonitoringController().promoteToCompletedRequest(rrId);

            // This balances the increment in the constructor. It runs whether or not the lookup
            // succeeded.
            session.decrementRunningReports();

        }

    }

    /**
     * Delegates to the processor created in the constructor, passing the session's platform and
     * user.
     */
    private IRenderRow getSavedOutputRender(ISCRequest request, String platformID, int userID, String soStoreID, C8.PortalItem item, String burstValue) throws CMException {
        return savedoutputHandler.getSavedOutputRender(request, platformID, userID, soStoreID, item, burstValue);
    }
}
