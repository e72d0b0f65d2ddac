/*
 * Declares the factory that turns request context, operation, object path, status and an exception
 * into one audit access indication.
 */
package com.norbevia.mobile.server.auditlog;

import com.norbevia.indications.ILogAuditAccessIndication;

public interface IMobileAuditIndicationFactory
{
	ILogAuditAccessIndication createMobileAuditIndication(String sessionID, String requestID, String hostPort,
			String operation, String objectPath, String status, Exception ex);
}
