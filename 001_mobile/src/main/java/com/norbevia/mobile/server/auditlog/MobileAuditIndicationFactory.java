/*
 * Builds the audit access indication for a mobile event at level 30000 with object type Mobile,
 * copying each supplied field onto it and leaving out any that is null.
 */
package com.norbevia.mobile.server.auditlog;

import com.norbevia.indications.ILogAuditAccessIndication;
import com.norbevia.indications.LogAuditAccessIndication;

public class MobileAuditIndicationFactory implements IMobileAuditIndicationFactory
{
	@Override
	public ILogAuditAccessIndication createMobileAuditIndication(String sessionID, String requestID, String hostPort,
			String operation, String objectPath, String status, Exception ex)
	{
		ILogAuditAccessIndication indication = new LogAuditAccessIndication("MOB", 7);

		indication.setLevel(30000);		// ILog Emit Level for access indications
		indication.setObjectType("Mobile");
		
		// Every argument is optional. Null ones are skipped, so nothing is set for them on the
		// indication.
		if (sessionID != null)
			indication.setSessionID(sessionID);
		if (requestID != null)
			indication.setRequestID(requestID);
		if (operation != null)
			indication.setOperation(operation);
		if (objectPath != null)
			indication.setObjectPath(objectPath);
		if (status != null)
			indication.setStatus(status);
		if (ex != null)
		{
			// Only the exception's localized message is kept, not its type or stack trace.
			String errMsg = ex.getLocalizedMessage(); 
			indication.setErrorMessage(errMsg);
		}
		// The port arrives as a string from the request environment and is parsed here. A
		// non-numeric value throws NumberFormatException, which the calling MobileAuditLogger
		// catches.
		if (hostPort != null)
			indication.setPort(Integer.parseInt(hostPort));
		
		return indication;
	}
}
