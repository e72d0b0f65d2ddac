/*
 * Declares the two builders of name-value maps for audit log data. One works from a request,
 * session and portal item. The other serves a scheduled delivery and needs the mobile database to
 * resolve target user IDs.
 */
package com.norbevia.mobile.server.auditlog;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCUserSession;

import java.util.Map;

public interface IMobileAuditIndicationLogDataMapBuilder
{
	Map<String, String> buildLogDataXMLMap(ISCRequest request, SCUserSession session, C8.PortalItem item) throws CMException;
	Map<String, String> buildLogDataXMLMapForDelivery(C8.PortalItem item, int[] targetUserIDs,
			IMobileDatabase database) throws CMException;	
}
