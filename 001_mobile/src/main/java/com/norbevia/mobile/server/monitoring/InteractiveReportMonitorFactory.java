/*
 * Declares the one factory step that turns a queued list, an in-progress list and a monitoring
 * controller into a monitor bean for callers to use.
 */
package com.norbevia.mobile.server.monitoring;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorMBean;

public interface InteractiveReportMonitorFactory 
{
    public InteractiveReportMonitorMBean createAndRegisterInteractiveReportMonitor(InteractiveReportList aQueuedReportsList, 
                                                                                   InteractiveReportList aInProgressReportsList,
                                                                                   InteractiveReportMonitoringController aMonitoringController);
}
