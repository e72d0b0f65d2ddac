package com.norbevia.mobile.server.auditlog;

/**
 * This interface provides utility methods such as determining the client type from the device ID string
 * and determining the report type from the PortalItem itemType property.
 */
public interface IMobileAuditLoggerUtil
{
	/**
	 * Determine the client type that is encoded in the deviceID string.
	 * 
	 * @param deviceID	- The deviceID string that contains the client type identifier
	 * @return The client type as a string literal
	 */
	String getClientType(String deviceID);
	
	/**
	 * Get the report type as a string literal for the constant report type integer provided by PortalItem.itemType
	 * 
	 * @param reportType - PortalItem.itemType constant report type value 
	 * @return report type string literal
	 */
	String getReportType(int reportType);
}
