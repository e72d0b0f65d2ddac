/*
 * Lets a timed runner be told whether its run is scheduled.
 */
package com.norbevia.mobile.server.perflog;

import com.norbevia.mobile.c8.perflog.PerfLoggerConstants;

public interface ITimedReportRunner extends PerfLoggerConstants {
	void setRunScheduledReport(boolean runScheduledReport);
}
