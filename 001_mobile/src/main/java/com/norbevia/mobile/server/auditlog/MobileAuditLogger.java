/*
 * Turns mobile server events into audit access indications and hands them to a typed runtime
 * logger. Each logging method first checks that the logger is enabled at level 30000. It then
 * builds the indication through the factory from request and item, and builds the log data XML by
 * feeding the map builder's output to the XML builder. Finally it attaches the XML and logs the
 * indication. Interactive actions share one helper, while logon, logoff, expiry and delivery have
 * their own bodies. Every method catches any Exception and reports it through VM.log, so audit
 * problems do not reach the caller.
 */
package com.norbevia.mobile.server.auditlog;

import com.norbevia.indications.ILogAuditAccessIndication;
import com.norbevia.indications.LogTypedLogger;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.Map;

/**
 * This class implements audit logging for mobile services. 
 *
 */

public class MobileAuditLogger implements IMobileAuditLogger
{
	/**
	 * Receives the finished indications, and its isEnabled check gates all the work, so nothing is
	 * built when level 30000 is off.
	 */
	private LogTypedLogger runtimeAuditLogger = null;
	
	/**
	 * The three collaborators are set once by the constructor and used on every call.
	 */
	private IMobileAuditIndicationFactory auditIndicationFactory;
	private IMobileAuditIndicationLogDataBuilder logDataBuilder;
	private IMobileAuditIndicationLogDataMapBuilder logDataMapBuilder;
	
	/**
	 * Arguments are stored as given. MobileAuditLoggerFactory passes the production
	 * implementations, and setTestLogger can replace the whole logger.
	 */
	public MobileAuditLogger(LogTypedLogger auditRTLogger, IMobileAuditIndicationFactory indicationFactory,
							 IMobileAuditIndicationLogDataBuilder logBuilder, IMobileAuditIndicationLogDataMapBuilder logMapBuilder)
	{
		runtimeAuditLogger = auditRTLogger;
		auditIndicationFactory = indicationFactory;
		logDataBuilder = logBuilder;
		logDataMapBuilder = logMapBuilder;
	}
	
	@Override
	public void logUserSessionLogOnSuccess(ISCRequest request, SCUserSession session)
	{
		try
		{
			// 30000 is the same level the indication factory assigns to every indication.
			if (runtimeAuditLogger.isEnabled(30000))
			{
				String operation = "Logon";
				// The item is null because logon has no report object, so the indication gets no
				// object path.
				ILogAuditAccessIndication indication = createAuditAccessIndication(request, null, operation, "Success", null);
				// The log data here carries only the user agent and the session's device and user
				// details, since no portal item is passed.
				String logData = buildLogDataXMLString(request, session, null);
				indication.setLogData(logData);
				runtimeAuditLogger.log(indication);
			}
		}
		catch (Exception ex)
		{
			VM.log(MobileAuditLogger.class, 2, "logUserSessionLogOnSuccess failed!\n" + ex.getMessage());
		}
	}

	@Override
	public void logUserSessionLogOnFailure(ISCRequest request, SCUserSession session, Exception e) 
	{
		try
		{
			if (runtimeAuditLogger.isEnabled(30000))
			{
				String operation = "Logon";
				// The exception's localized message becomes the indication's error message. The
				// session is still passed so that device and user details are recorded when
				// present.
				ILogAuditAccessIndication indication = createAuditAccessIndication(request, null, operation, "Failure", e);
				String logData = buildLogDataXMLString(request, session, null);
				indication.setLogData(logData);
				runtimeAuditLogger.log(indication);
			}
		}
		catch (Exception ex)
		{
			VM.log(MobileAuditLogger.class, 2, "logUserSessionLogOnFailure failed!\n" + ex.getMessage());
		}
	}

	@Override
	public void logUserSessionLogOff(ISCRequest request, SCUserSession session)
	{
		try
		{
			if (runtimeAuditLogger.isEnabled(30000))
			{
				// Logoff uses the same request and session build as logon, with its own operation
				// name and a fixed Success status.
				String operation = "Logoff";
				ILogAuditAccessIndication indication = createAuditAccessIndication(request, null, operation, "Success", null);
				String logData = buildLogDataXMLString(request, session, null);
				indication.setLogData(logData);
				runtimeAuditLogger.log(indication);
			}
		}
		catch (Exception ex)
		{
			VM.log(MobileAuditLogger.class, 2, "logUserSessionLogOff failed!\n" + ex.getMessage());
		}
	}

	@Override
	public void logUserSessionExpired(SCUserSession session)
	{
		try
		{
			if (runtimeAuditLogger.isEnabled(30000))
			{
				String operation = "LogonExpired";
				// No request exists at expiry, so the factory leaves session ID, request ID and
				// port unset and there is no status.
				ILogAuditAccessIndication indication = createAuditAccessIndication(null, null, operation, null, null);
				// The session ID is set directly from the session, which must be non-null. A null
				// session throws here and is reported through VM.log instead of being logged.
				indication.setSessionID(session.getSessionID());
				
				String logData = buildLogDataXMLString(null, session, null); 
				indication.setLogData(logData);
				runtimeAuditLogger.log(indication);
			}
		}
		catch (Exception ex)
		{
			VM.log(MobileAuditLogger.class, 2, "logUserSessionExpired failed!\n" + ex.getMessage());
		}
	}
	
	@Override
	public void logScheduledReportRun(ISCRequest request, C8.PortalItem item, SCUserSession session, int[] targetUserIDs,
			IMobileDatabase database, Exception e)
	{
		try
		{
			if (runtimeAuditLogger.isEnabled(30000))
			{
				String operation = "Deliver";
				// One method records both outcomes: a null e gives Success, and any other value
				// gives Failure with e's message.
				ILogAuditAccessIndication indication = createAuditAccessIndication(request, item, operation, e==null?"Success":"Failure", e);
				// The log data comes from the delivery map, which lists the item and the target
				// users rather than the request or session details.
				String logData = buildLogDataXMLStringForDelivery(item, targetUserIDs, database);
				indication.setLogData(logData);
				runtimeAuditLogger.log(indication);
			}
		}
		catch (Exception ex)
		{
			VM.log(MobileAuditLogger.class, 2, "logScheduledReportRun failed!\n" + ex.getMessage());
		}
	}

	/**
	 * logInteractiveMobileAction
	 * 
	 * Shared helper for the interactive log methods. It builds the indication and log data for the given
	 * operation and logs it, catching and reporting any exception that occurs.
	 * 
	 * @param request is the SCRequest object for the current operation.
	 * @param item is the PortalItem object for the required operation.
	 * @param session is the SCUserSession object for the current operation.
	 * @param operation is the operation that we are trying to log.
	 * @param status is the status of the operation, or null if it is not set.
	 * @param e is an Exception object describing the failure of the operation, or null if there is none.
	 */
	private void logInteractiveMobileAction(ISCRequest request, C8.PortalItem item, SCUserSession session, String operation, String status, Exception e)
	{
		try
		{
			if (runtimeAuditLogger.isEnabled(30000))
			{
				// The status is null for Start events, so the indication carries none. Complete
				// passes Success and Failed passes Failure with the exception.
				ILogAuditAccessIndication indication = createAuditAccessIndication(request, item, operation, status, e);
				// The item feeds both the indication, through its sourcePath as object path, and
				// the log data, through its name, storeID and report type.
				String logData = buildLogDataXMLString(request, session, item); 
				indication.setLogData(logData);
				runtimeAuditLogger.log(indication);
			}
		}
		catch (Exception ex)
		{
			// The operation name is included so that the failing action can be identified in the
			// VM log.
			VM.log(MobileAuditLogger.class, 2, "logInteractiveMobileAction(" + operation + ") failed!\n" + ex.getMessage());
		}	
	}
	
	@Override
	public void logInteractiveReportRunStart(ISCRequest request, C8.PortalItem item, SCUserSession session)
	{
		// A Start record has no status; the later Complete or Failed call writes a second record
		// with the same operation name Run.
		logInteractiveMobileAction(request, item, session, "Run", null, null);
	}

	@Override
	public void logInteractiveReportRunComplete(ISCRequest request, C8.PortalItem item, SCUserSession session)
	{
		logInteractiveMobileAction(request, item, session, "Run", "Success", null);
	}

	@Override
	public void logInteractiveReportRunFailed(ISCRequest request, C8.PortalItem item, SCUserSession session, Exception e)
	{
		logInteractiveMobileAction(request, item, session, "Run", "Failure", e);
	}
	
	@Override
	public void logFetchSavedOutputStart(ISCRequest request, C8.PortalItem item, SCUserSession session)
	{
		// Fetching saved output is recorded under the operation name View.
		logInteractiveMobileAction(request, item, session, "View", null, null);
	}

	@Override
	public void logFetchSavedOutputComplete(ISCRequest request, C8.PortalItem item, SCUserSession session)
	{
		logInteractiveMobileAction(request, item, session, "View", "Success", null);
	}
	
	@Override
	public void logFetchSavedOutputFailed(ISCRequest request, C8.PortalItem item, SCUserSession session, Exception e)
	{
		logInteractiveMobileAction(request, item, session, "View", "Failure", e);
	}

	
	@Override
	public void logDrillThroughStart(ISCRequest request, C8.PortalItem item, SCUserSession session)
	{
		logInteractiveMobileAction(request, item, session, "DrillThrough", null, null);
	}

	@Override
	public void logDrillThroughComplete(ISCRequest request, C8.PortalItem item, SCUserSession session)
	{
		logInteractiveMobileAction(request, item, session, "DrillThrough", "Success", null);		
	}

	@Override
	public void logDrillThroughFailed(ISCRequest request, C8.PortalItem item, SCUserSession session, Exception e)
	{
		logInteractiveMobileAction(request, item, session, "DrillThrough", "Failure", e);
	}

	
	@Override
	public void logDrillUpDownStart(ISCRequest request, C8.PortalItem item, SCUserSession session)
	{
		logInteractiveMobileAction(request, item, session, "DrillUpDown", null, null);
	}

	@Override
	public void logDrillUpDownComplete(ISCRequest request, C8.PortalItem item, SCUserSession session)
	{
		logInteractiveMobileAction(request, item, session, "DrillUpDown", "Success", null);
	}

	@Override
	public void logDrillUpDownFailed(ISCRequest request, C8.PortalItem item, SCUserSession session, Exception e)
	{
		logInteractiveMobileAction(request, item, session, "DrillUpDown", "Failure", e);
	}
	
	@Override
	public void logFetchNextPageStart(ISCRequest request, C8.PortalItem item, SCUserSession session)
	{
		// Fetching the next page uses NextPage and follows the same null, Success, Failure status
		// pattern as the other interactive groups.
		logInteractiveMobileAction(request, item, session, "NextPage", null, null);
	}

	@Override
	public void logFetchNextPageComplete(ISCRequest request, C8.PortalItem item, SCUserSession session)
	{
		logInteractiveMobileAction(request, item, session, "NextPage", "Success", null);
	}

	@Override
	public void logFetchNextPageFailed(ISCRequest request, C8.PortalItem item, SCUserSession session, Exception e)
	{
		logInteractiveMobileAction(request, item, session, "NextPage", "Failure", e);
	}
	
	/**
	 * Collects the indication's context from the request envelope and the item, leaving null
	 * whatever comes from a missing source. It then delegates to the factory, which skips null
	 * fields.
	 */
	private ILogAuditAccessIndication createAuditAccessIndication(ISCRequest request, C8.PortalItem item, String operation,
			String status, Exception ex)
	{
		String sessionID = null;
		String requestID = null;
		String hostPort = null;
		String objectPath = null;
		
		if (request != null)
		{
			BIBusEnvelope requestEnvelope = request.getRequestEnvelope();
			// The envelope's session and request contexts become the indication's session and
			// request IDs.
			sessionID = requestEnvelope.getSessionContext();
			requestID = requestEnvelope.getRequestContext();
			// HOST_PORT stays a string here; the factory parses it into the indication's port.
			hostPort = requestEnvelope.getEnvironmentValue("HOST_PORT");
		}
		if (item != null)
			objectPath = item.sourcePath;
		
		return auditIndicationFactory.createMobileAuditIndication(sessionID, requestID, hostPort, operation, objectPath,
				status, ex);
	}
	
	/**
	 * Throws CMException when request, session and item are all null; every caller catches it.
	 */
	private String buildLogDataXMLString(ISCRequest request, SCUserSession session, C8.PortalItem item) throws CMException
	{
		Map<String, String> logDataMap = logDataMapBuilder.buildLogDataXMLMap(request, session, item);
		return logDataBuilder.buildLogDataXML(logDataMap);
	}
	
	/**
	 * Follows the same two-step build for deliveries. It throws only when the item, the ID list
	 * and the database are all null.
	 */
	private String buildLogDataXMLStringForDelivery(C8.PortalItem item, int[] targetUserIDs, IMobileDatabase database) throws CMException
	{
		Map<String, String> logDataMap = logDataMapBuilder.buildLogDataXMLMapForDelivery(item, targetUserIDs, database);
		return logDataBuilder.buildLogDataXML(logDataMap);
	}
}
