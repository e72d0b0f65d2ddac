/*
 * Lazily builds one shared MobileAuditLogger, wired to the Audit.RTUsage.MOB typed logger and the
 * production factory, XML builder and map builder. It also lets tests substitute their own logger.
 */
package com.norbevia.mobile.server.auditlog;

import com.norbevia.indications.LogAuditAccessIndication;
import com.norbevia.indications.LogTypedLogger;

public class MobileAuditLoggerFactory
{
	private static IMobileAuditLogger singleton = null;
	
	private MobileAuditLoggerFactory()
	{
		// To prevent constructor instances, private constructor
	}
	
	public static IMobileAuditLogger createAuditLogger()
	{
		// The logger is built on the first call and reused afterwards until setTestLogger replaces
		// it.
		if (singleton == null)
		{
			LogTypedLogger runtimeAuditLogger = LogTypedLogger.getInstance("Audit.RTUsage.MOB", LogAuditAccessIndication.class);	
			IMobileAuditIndicationFactory auditIndicationFactory = new MobileAuditIndicationFactory();
			IMobileAuditIndicationLogDataBuilder logDataBuilder = new MobileAuditIndicationLogDataBuilder();
			
			IMobileAuditLoggerUtil util = new MobileAuditLoggerUtil();
			IMobileAuditIndicationLogDataMapBuilder logDataMapBuilder = new MobileAuditIndicationLogDataMapBuilder(util); 
			
			singleton =	new MobileAuditLogger(runtimeAuditLogger, auditIndicationFactory, logDataBuilder, logDataMapBuilder);
		}
		
		return singleton;
	}
	
	public static void setTestLogger(IMobileAuditLogger testLogger)
	{
		// Setting null makes the next createAuditLogger call build a fresh production logger. Any
		// other value is what later calls return.
		singleton = testLogger;
	}
}
