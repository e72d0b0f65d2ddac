/*
 * Declares every audit event the mobile server records. These are the start, completion and
 * failure of interactive actions (report run, saved output view, drill through, drill up or down,
 * next page), scheduled delivery, and logon, logoff and session expiry. Failure variants take the
 * exception whose message ends up in the record.
 */
package com.norbevia.mobile.server.auditlog;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCUserSession;

public interface IMobileAuditLogger
{
	/**
	 * In the implementation, Start variants log with no status, Complete variants log Success, and
	 * Failed variants log Failure with the exception, each as a separate record.
	 */
	void logInteractiveReportRunStart(ISCRequest request, C8.PortalItem item, SCUserSession session);
	void logInteractiveReportRunComplete(ISCRequest request, C8.PortalItem item, SCUserSession session);
	void logInteractiveReportRunFailed(ISCRequest request, C8.PortalItem item, SCUserSession session, Exception e);
	void logFetchSavedOutputStart(ISCRequest request, C8.PortalItem item, SCUserSession session);
	void logFetchSavedOutputComplete(ISCRequest request, C8.PortalItem item, SCUserSession session);
	void logFetchSavedOutputFailed(ISCRequest request, C8.PortalItem item, SCUserSession session, Exception e);
	void logDrillThroughStart(ISCRequest request, C8.PortalItem item, SCUserSession session);
	void logDrillThroughComplete(ISCRequest request, C8.PortalItem item, SCUserSession session);
	void logDrillThroughFailed(ISCRequest request, C8.PortalItem item, SCUserSession session, Exception e);
	void logDrillUpDownStart(ISCRequest request, C8.PortalItem item, SCUserSession session);
	void logDrillUpDownComplete(ISCRequest request, C8.PortalItem item, SCUserSession session);
	void logDrillUpDownFailed(ISCRequest request, C8.PortalItem item, SCUserSession session, Exception e);
	void logFetchNextPageStart(ISCRequest request, C8.PortalItem item, SCUserSession session);
	void logFetchNextPageComplete(ISCRequest request, C8.PortalItem item, SCUserSession session);
	void logFetchNextPageFailed(ISCRequest request, C8.PortalItem item, SCUserSession session, Exception e);
	/**
	 * One call covers both outcomes. A null exception records Success and a non-null one records
	 * Failure, and the target user IDs are resolved through the database.
	 */
	void logScheduledReportRun(ISCRequest request, C8.PortalItem item, SCUserSession session, int[] targetUserIDs,
			IMobileDatabase database, Exception e);
	void logUserSessionLogOnSuccess(ISCRequest request, SCUserSession session);
	void logUserSessionLogOnFailure(ISCRequest request, SCUserSession session, Exception e);
	void logUserSessionLogOff(ISCRequest request, SCUserSession session);
	/**
	 * Takes only the session, since expiry has no client request; the session ID is read from the
	 * session itself.
	 */
	void logUserSessionExpired(SCUserSession session);
}
