/*
 * Gathers the name-value pairs that become an audit record's log data. For interactive events they
 * come from whichever of request, session and portal item are given. For a scheduled delivery they
 * come from the item and the target users looked up in the mobile database. The helper turns raw
 * device IDs and item type codes into readable names. An absent source just leaves its keys out,
 * and a build throws only when every source is null.
 */
package com.norbevia.mobile.server.auditlog;

import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.HashMap;
import java.util.Map;

public class MobileAuditIndicationLogDataMapBuilder implements IMobileAuditIndicationLogDataMapBuilder
{
	/**
	 * Supplies the client type and report type names; it is set once by the constructor.
	 */
	private IMobileAuditLoggerUtil auditLoggerUtil;
	
	public MobileAuditIndicationLogDataMapBuilder(IMobileAuditLoggerUtil util)
	{
		auditLoggerUtil = util;
	}
	
	@Override
	public Map<String, String> buildLogDataXMLMap(ISCRequest request, SCUserSession session,
			C8.PortalItem item)
			throws CMException
	{
		// Any one non-null source is enough. For example, a session alone yields only deviceID,
		// clientType, userName and userID.
		if (request == null && session == null && item == null)
			throw new CMException(1012, "No request, session, or portal item objects were provided to build the data map.");
		
		HashMap<String, String> logDataMap = new HashMap<String, String>();
		
		if (request != null)
		{
			BIBusEnvelope requestEnvelope = request.getRequestEnvelope();
			// Only the user agent is taken from the request here; session and request IDs go onto
			// the indication instead.
			logDataMap.put("userAgent", requestEnvelope.getEnvironmentValue("HTTP_USER_AGENT"));
		}
		if (session != null)
		{
			String deviceID = session.getDeviceID();
			logDataMap.put("deviceID", deviceID);
			// A null device ID still gets a client type: getClientType returns Web App for it.
			logDataMap.put("clientType", auditLoggerUtil.getClientType(deviceID));
			
			logDataMap.put("userName", session.getDisplayName());
			logDataMap.put("userID", session.getUUID());
		}
		if (item != null)
		{
			logDataMap.put("reportName", item.defaultName);
			logDataMap.put("storeID", item.storeID);
			// getReportType subtracts 50 from itemType, so itemType must lie between 50 and 61 or
			// the array lookup throws CMException's caller into the logger's catch.
			logDataMap.put("reportType", auditLoggerUtil.getReportType(item.itemType));
		}
		
		return logDataMap;
	}

	@Override
	public Map<String, String> buildLogDataXMLMapForDelivery(C8.PortalItem item, int[] targetUserIDList, IMobileDatabase database) throws CMException
	{
		if (item == null && targetUserIDList == null && database == null)
			throw new CMException(1012, "No portal item, target user list, or mobile database objects were provided to build the data map.");
		
		HashMap<String, String> logDataMap = new HashMap<String, String>();
		
		if (item != null)
		{
			logDataMap.put("reportName", item.defaultName);
			logDataMap.put("storeID", item.storeID);
			logDataMap.put("reportType", auditLoggerUtil.getReportType(item.itemType));
		}
		// User lists are built only when both the ID array and the database are present. Otherwise
		// forUsers and forUserIDs are absent from the map.
		if (targetUserIDList != null && database != null)
		{
			StringBuilder userList = new StringBuilder();
			StringBuilder userIDList = new StringBuilder();
			
			for (int i=0;i<targetUserIDList.length;i++)
			{
				User user = null;
				
				try
				{
					// A failed or null lookup is caught and skips that user, so both lists can be
					// shorter than the ID array. Each kept entry ends with a space; two found
					// users give two space-terminated entries in each list.
					user = database.getUser(targetUserIDList[i]);
					userList.append(user.getCamID() + " ");
					userIDList.append(user.uniqueUserId + " ");
				}
				catch (Exception e)
				{
					//  An exception getting a user here should not prevent the log entry from being generated.
				}
			}
			
			// An empty ID array yields empty strings for both keys.
			logDataMap.put("forUsers", userList.toString());
			logDataMap.put("forUserIDs", userIDList.toString());
		}
		
		return logDataMap;
	}
}
