// Stand-in for the dispatcher SDK class com.norbevia.pogo.monitoring.jmx.report.InteractiveReportGeneralList: one report list as the monitor uses it (find a request, cancel it).
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

import java.util.Collection;

public abstract class InteractiveReportGeneralList
{
    private final InteractiveReportList reportList;

    public InteractiveReportGeneralList(InteractiveReportList reportList)
    {
        this.reportList = reportList;
    }

    public Collection<ReportServerRequestInformation> getRequests()
    {
        return reportList.getRequests();
    }

    /**
     * The request with that id, or null.
     */
    public ReportServerRequestInformation getRequest(String reportID)
    {
        for (ReportServerRequestInformation request : reportList.getRequests()) {
            if (reportID.equals(request.getRequestID())) {
                return request;
            }
        }
        return null;
    }

    /**
     * Cancels the request with that id on behalf of the passport; false when the list does not
     * hold it.
     */
    public boolean cancel(String reportID, String passportID) throws CommandExecutionException
    {
        ReportServerRequestInformation request = getRequest(reportID);
        if (request == null) {
            return false;
        }
        getCancellationCommand(reportID, passportID, request).execute();
        return true;
    }

    public abstract InteractiveReportCancellation getCancellationCommand(String reportID, String passportID, ReportServerRequestInformation request);
}
