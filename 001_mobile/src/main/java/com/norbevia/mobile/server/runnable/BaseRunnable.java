/*
 * Provides the common base for report tasks run as a Runnable. The constructor checks that the
 * portal item names a report, then stores the request's session, cookie table and the other
 * collaborators in protected fields for subclasses. Subclasses implement run() and assign
 * renderRow and exception, which getRender and getException return. getRenderOutput reads the
 * stored bytes for renderRow's render id from the database, so it needs renderRow to be set first.
 */
package com.norbevia.mobile.server.runnable;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IHistoryLogger;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.DBHistoryLogger;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.server.auditlog.IMobileAuditLogger;
import com.norbevia.mobile.server.auditlog.MobileAuditLoggerFactory;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.vm.VM;

import java.util.Hashtable;

public abstract class BaseRunnable implements Runnable, IRunnable {

    /**
     * Static, so every constructor call overwrites it with the subclass passed in, and it holds
     * the most recently constructed class for all instances.
     */
    private static Class CLASS;

    protected final String outputFormat;
    protected final ISCRequest request;
    protected final IMobileDatabase database;
    protected final SCUserSession session;
    protected final C8.PortalItem item;
    protected final String prompts;
    protected final C8Connection c8Connection;
    protected final IInputStreamFactory inFact;
    protected final IC8Configuration c8Configuration;
    protected final IPersistenceStore tmpStore;
    protected final IConfiguration configuration;
    /**
     * Not final because subclasses build the render row in their own constructors after calling
     * this one.
     */
    protected IRenderRow renderRow;
    protected final Hashtable cookies;
    protected final SCReportManager reportManager;
    protected final IHistoryLogger historyLogger;
    /**
     * Set by a subclass's run() when the task fails, and read through getException.
     */
    protected Exception exception;
    protected RenderWatcher renderWatcher;
    protected final IMobileAuditLogger auditLogger;

    public BaseRunnable(Class childClass, String outputFormat, ISCRequest request, IMobileDatabase database, C8Connection c8Connection, IInputStreamFactory inFact, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, String prompts, C8.PortalItem item, SCReportManager reportManager) throws CMException {

        CLASS = childClass;

        // At least one of storeID or sourcePath must be set. Otherwise error 1137 is logged at
        // level 3 and thrown before any field is assigned. A null item throws on this line.
        if (item.storeID == null && item.sourcePath == null) {
            String details = "missing report; expected either " + CMUrlConstants.PARAM_REPORT_PATH[0] + ", " + CMUrlConstants.PARAM_REPORT_SOURCE[0] + ", or a storeID";
            VM.log(CLASS, 3, details);
            throw new CMException(1137, details);
        }

        this.outputFormat = outputFormat;
        this.request = request;
        this.database = database;
        this.session = request.getSession();
        this.c8Connection = c8Connection;
        this.item = item;
        this.inFact = inFact;
        this.tmpStore = tmpStore;
        this.c8Configuration = c8Configuration;
        this.configuration = configuration;
        this.prompts = prompts;
        // Subclasses read entries such as "cam_passport" from this cookie table.
        this.cookies = request.getCookies().getHash();
        this.historyLogger = new DBHistoryLogger(database);
        this.reportManager = reportManager;
        this.auditLogger = MobileAuditLoggerFactory.createAuditLogger();
    }

    @Override
	public abstract void run();

    @Override
	public IRenderRow getRender() { return this.renderRow; }

    @Override
	public Exception getException() { return this.exception; }

    /**
     * For html output, history activity 7 is logged with the render id before the bytes are read.
     * Both the log and the read take the id from renderRow.
     */
    public byte[] getRenderOutput() throws CMException {
        if("html".equals(outputFormat)) {
            historyLogger.logActivity(session.getUserId(), 7, renderRow.getIntField(RenderRow.RenderField.RENDERID), "");
        }
        // content type 4 for html output, 3 otherwise
        return database.getResourceBytes(renderRow.getIntField(RenderRow.RenderField.RENDERID), -1, "html".equals(outputFormat) ? 4 : 3, -1, 0);
    }

    @Override
    public void setRenderWatcher(RenderWatcher watcher) { renderWatcher = watcher; }
}
