/*
 * Runs a report interactively for the requesting user. The constructor sets a source-type flag
 * when prompts are present, picks a base document from the item type and configuration, inserts a
 * render row and raises the session's running-report count. run() builds run properties, gets a
 * runner factory chosen from them, and runs the report. Its finally block sends the monitoring
 * request to prompting or to completed, depending on the render row's prompt-page flag. It then
 * logs history and the audit result and lowers the count.
 */
package com.norbevia.mobile.server.runnable;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.generator.input.cw.NorbeviaWorkspaceReport;
import com.norbevia.mobile.generator.input.mht.MhtReport;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.runner.ReportRunner;
import com.norbevia.mobile.server.runner.ReportRunnerFactory;
import com.norbevia.mobile.server.runner.ReportRunnerFactoryCreator;
import com.norbevia.mobile.server.runner.RunProperties;
import com.norbevia.mobile.server.runner.RunnerFactoryCreatorImpl;
import com.norbevia.mobile.vm.VM;

public class RunReportRunnable extends BaseRunnable {

    private static final Class<RunReportRunnable> CLASS = RunReportRunnable.class;
    private final String passport;
    /**
     * Set to true in the constructor. A caller can clear it through setThrowPromptException()
     * before run() passes it to the runner.
     */
    private boolean throwPromptException;
    /**
     * getBaseDoc() sets this as a side effect, and run() then passes it into the run properties,
     * so it is only correct after construction.
     */
    private boolean isDewpointRequest = false;

    public RunReportRunnable(String outputFormat, ISCRequest request, IMobileDatabase database, C8Connection c8Connection, IInputStreamFactory inFact,
            IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, String prompts, C8.PortalItem item, SCReportManager reportManager)
            throws CMException {

        super(CLASS, outputFormat, request, database, c8Connection, inFact, c8Configuration, tmpStore, configuration, prompts, item, reportManager);

        // The passport is taken once and used both for the inserted row and for the run
        // properties.
        passport = request.getCookies().getPassport();

        // Insert initial row into RENDER table for this report
        int sourceType = 0;
        // Null or empty prompts leave sourceType at 0. Any non-empty prompt string sets bit 0x10,
        // giving 16.
        if(prompts != null && prompts.length() != 0) {
            sourceType |= 0x10;
        }

        String baseDoc = getBaseDoc(item);

        // The row returned by insertRender becomes renderRow, so RENDERID is read from what the
        // database returned.
        renderRow = insertRender(database, session, item, sourceType, baseDoc, item.itemType, passport);
        throwPromptException = true;
        session.incrementRunningReports();
    }

    private String getBaseDoc(C8.PortalItem item) {
        String baseDoc;

        // Type 56 uses "cwlaunch.html" only when the platform is configured for workspace reports.
        // Types 57 and 65 share the MhtReport default. All other types use wrapper page 1.
        switch(item.itemType) {
            case 56:
                if(NorbeviaWorkspaceReport.isConfiguredForCW(session.getPlatformID(), configuration)) {
                    baseDoc = "cwlaunch.html";
                } else {
                    baseDoc = ReportCompiler.generateWrapperPageName(1);
                }
                break;

            case 57:
            case 65:
                baseDoc = MhtReport.DEFAULT_BASEDOC;
                break;

            default:
                baseDoc = ReportCompiler.generateWrapperPageName(1);
                break;
        }

        // A Dewpoint match replaces whatever document the switch chose with "index.html".
        isDewpointRequest = detectDewpointRequest();
        if(isDewpointRequest) {
            baseDoc = "index.html"; //$NON-NLS-1$
        }

        return baseDoc;
    }

    /**
     * Only a sourceType of exactly 1 uses the scheduled output mask. The constructor passes 0 or
     * 16, so from there the platform mask is always used.
     */
    protected IRenderRow insertRender(IMobileDatabase database, SCUserSession session, C8.PortalItem item, int sourceType, String baseDoc, int portalItemType, String passport)
            throws CMException {

        int outputTypeMask;
        if(sourceType == 1) {
            outputTypeMask = OutputTypeManager.getInstance().getOutputTypesForScheduled();
        } else {
            outputTypeMask = OutputTypeManager.getInstance().getGeneratedPageOutputTypeForPlatform(session.getPlatformID(), item.itemType, false);
        }

        IRenderRow renderRow = new RenderRow();
        renderRow.setField(RenderField.OWNER_ID, session.getUserId()).setField(RenderField.LABEL, ReportRunner.buildDefaultReportLabel(item.sourcePath))
                .setField(RenderField.STOREID, item.storeID).setField(RenderField.CMPATH, item.cmPath).setField(RenderField.SOURCEPATH, item.sourcePath)
                .setField(RenderField.DESCRIPTION, item.defaultDescription).setField(RenderField.SOURCECODE, sourceType).setField(RenderField.BASEDOC, baseDoc)
                .setField(RenderField.PORTALITEM_TYPE, item.itemType).setField(RenderField.OUTPUT_TYPE_MASK, outputTypeMask).setField(RenderField.PASSPORT, passport);
        // The caller keeps the row that insertRender returns, not the local row built here.
        return database.insertRender(renderRow);
    }

    public void run() {

        final int rrId = renderRow.getIntField(RenderField.RENDERID);
        try {
            // log activity
            historyLogger.logActivity(session.getUserId(), 2, rrId, "");

            auditLogger.logInteractiveReportRunStart(request, item, session);

            c8Configuration.getMonitoringController().promoteToInProgressRequest(rrId);

            // All the run inputs are bundled here. The factory is chosen from them and the runner
            // is created from them.
            RunProperties runProperties = new RunProperties(null, request, renderRow, item, session, c8Connection, passport, inFact, database, null, c8Configuration, tmpStore, configuration, cookies,
                    reportManager, prompts, true, renderWatcher, isDewpointRequest);

            final ReportRunnerFactoryCreator factoryCreator = RunnerFactoryCreatorImpl.getInstance();
            final ReportRunnerFactory runnerFactory = factoryCreator.getReportRunnerFactory(runProperties);
            final C8PortalTreeQueryMachineFactory portalFactory = new C8PortalTreeQueryMachineFactoryImpl();
            IC8ReportRunner runner = runnerFactory.create(runProperties, factoryCreator, portalFactory);
            final int[] targetUserIDs = new int[] { session.getUserId() };

            // This flag is applied before runReport so that it takes effect during the run.
            runner.setThrowPromptException(throwPromptException);
            runner.runReport(c8Connection, targetUserIDs, outputFormat);

        } catch(Exception ex) {
            String msg = "failed to run report: " + item.cmPath;

            // A code-1113 error still counts as a failure. It is stored, set on the render row and
            // audited as failed below; it is only left out of the log.
            if(ex instanceof CMException && ((CMException) ex).getErrorCode() == 1113) {
                // error code 1113 is not logged
            } else {
                VM.log(CLASS, 3, msg, ex);
            }

            exception = ex;
            // The failure is also recorded on the render row.
            getRender().setException(ex);
        } finally {
            if(renderWatcher != null) {
                renderWatcher.setComplete();
                RenderWatcher.discard(renderWatcher);
            }

            // A render that stopped on a prompt page goes to the prompting state, not completed,
            // even when no exception occurred.
            if(renderRow.getBooleanField(RenderRow.RenderField.IS_PROMPT_PAGE)) {
                c8Configuration.getMonitoringController().promoteToPromptingRequest(rrId);
            } else {
                c8Configuration.getMonitoringController().promoteToCompletedRequest(rrId);
            }

            // log activity
            historyLogger.logActivity(session.getUserId(), 3, rrId, "");

            if(exception == null) {
                auditLogger.logInteractiveReportRunComplete(request, item, session);
            } else {
                auditLogger.logInteractiveReportRunFailed(request, item, session, exception);
            }

            session.decrementRunningReports();
        }

    }

    public void setThrowPromptException(boolean throwIt) {
        throwPromptException = throwIt;
    }

    /** check if the report path match the server side DewPoint report configuration **/
    private boolean detectDewpointRequest() {

        if(configuration == null) {
            return false;
        }
        // The match is a plain substring test. For example, the term "/Sales/" matches a cmPath of
        // "/content/Sales/Q1". A missing or empty term, or a null cmPath, gives false.
        String dewPointPathTerm = configuration.getString("Dewpoint.PathMatchTerm", null); //$NON-NLS-1$

        if(dewPointPathTerm == null || dewPointPathTerm.length() == 0 || item.cmPath == null) {
            return false;
        } else {
            return item.cmPath.contains(dewPointPathTerm);
        }

    }
}
