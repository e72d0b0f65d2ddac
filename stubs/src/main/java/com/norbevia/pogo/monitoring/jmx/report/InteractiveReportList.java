// Stand-in for the dispatcher SDK interface com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList: a list of interactive report requests shown by the report monitor.
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

import java.util.Collection;

public interface InteractiveReportList
{
    /**
     * A snapshot of the requests in the list.
     */
    Collection<ReportServerRequestInformation> getRequests();
}
