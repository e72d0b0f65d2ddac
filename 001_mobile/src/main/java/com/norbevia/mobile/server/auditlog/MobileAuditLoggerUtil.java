/*
 * Maps device IDs to client type names and portal item type codes to report type names for the
 * audit log data.
 */
package com.norbevia.mobile.server.auditlog;

public class MobileAuditLoggerUtil implements IMobileAuditLoggerUtil
{
	public static final String IPAD =     "iPad";
	public static final String RIM =      "BlackBerry";
	public static final String WEBAPP =   "Web App";
	
	public static final String[] reportTypesArray = new String[] { "Null", "Report", "Query", "Analysis", "Report View", "Shortcut", "Workspace", "Active Report", "Folder", "Package", "Secured Function", "Datasource Connection" };
	
	@Override
	public String getClientType(String deviceID)
	{
		if (deviceID == null)
			return WEBAPP;
		else
		{
			// RIM is tested before IOS, so an ID containing both reports BlackBerry. Null or
			// unmatched IDs give Web App.
			if (deviceID.contains("RIM"))
				return RIM;
			else if (deviceID.contains("IOS"))
				return IPAD;
			else
				return WEBAPP;
		}
	}

	@Override
	public String getReportType(int reportType)
	{
		// Codes start at 50: 50 gives Null, 51 gives Report, and 61 gives Datasource Connection.
		// Values outside 50 to 61 throw ArrayIndexOutOfBoundsException.
		return reportTypesArray[reportType-50];
	}
}
