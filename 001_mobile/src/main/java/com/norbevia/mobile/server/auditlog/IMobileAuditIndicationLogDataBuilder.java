/*
 * Declares how a map of audit values becomes one log data XML string.
 */
package com.norbevia.mobile.server.auditlog;

import java.util.Map;

public interface IMobileAuditIndicationLogDataBuilder
{
	String buildLogDataXML(Map<String, String> logData);
}
