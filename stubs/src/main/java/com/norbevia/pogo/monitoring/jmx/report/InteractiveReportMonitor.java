// Stand-in for the dispatcher SDK class com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitor: the interactive report monitor MBean over a queued and an in-progress report list.
package com.norbevia.pogo.monitoring.jmx.report;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;

/**
 * This monitor runs in one dispatcher, so the dispatcher names passed to its operations are not
 * used. Each report is described by its request id, process id and state ("queued" or
 * "inProgress").
 */
public class InteractiveReportMonitor implements InteractiveReportMonitorMBean
{
    private static final Logger LOG = Logger.getLogger(InteractiveReportMonitor.class.getName());
    private static final String[] ITEM_NAMES = { "requestID", "processID", "state" };
    private static final CompositeType REPORT_TYPE;
    static {
        try {
            REPORT_TYPE = new CompositeType("interactiveReport", "An interactive report request", ITEM_NAMES,
                    new String[] { "Request id", "Report server process id", "queued or inProgress" },
                    new OpenType[] { SimpleType.STRING, SimpleType.INTEGER, SimpleType.STRING });
        } catch (OpenDataException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private final InteractiveReportGeneralList queued;
    private final InteractiveReportGeneralList inProgress;

    public InteractiveReportMonitor(InteractiveReportGeneralList queued, InteractiveReportGeneralList inProgress)
    {
        this.queued = queued;
        this.inProgress = inProgress;
    }

    /**
     * Cancels each report found in either list and returns the ids of those cancelled.
     */
    public String[] cancelReports(String[] reportIDs, String[] dispatchers, String passportID)
    {
        List<String> cancelled = new ArrayList<String>();
        for (String reportID : reportIDs) {
            try {
                if (queued.cancel(reportID, passportID) || inProgress.cancel(reportID, passportID)) {
                    cancelled.add(reportID);
                }
            } catch (CommandExecutionException e) {
                LOG.log(Level.WARNING, "Cancelling report " + reportID + " failed", e);
            }
        }
        return cancelled.toArray(new String[cancelled.size()]);
    }

    /**
     * As cancelReports(reportIDs, dispatchers, passportID); messages are not localized.
     */
    public String[] cancelReports(String[] reportIDs, String[] dispatchers, String passportID, String contentLocale)
    {
        return cancelReports(reportIDs, dispatchers, passportID);
    }

    /**
     * The reports with the given ids (all reports when reportIDs is null or empty).
     */
    public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers, String contentLocale, String passportID)
    {
        List<CompositeData> details = describe(reportIDs);
        return details.toArray(new CompositeData[details.size()]);
    }

    /**
     * One page of getDetails: at most pageSize entries from pageOffset on.
     */
    public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers, String contentLocale, int pageOffset, int pageSize, String passportID)
    {
        List<CompositeData> details = describe(reportIDs);
        int from = Math.min(Math.max(pageOffset, 0), details.size());
        int to = Math.min(from + Math.max(pageSize, 0), details.size());
        List<CompositeData> page = details.subList(from, to);
        return page.toArray(new CompositeData[page.size()]);
    }

    /**
     * As the paged getDetails; every report of this dispatcher is shown.
     */
    public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers, String contentLocale, int pageOffset, int pageSize, String passportID, boolean shown)
    {
        return getDetails(reportIDs, dispatchers, contentLocale, pageOffset, pageSize, passportID);
    }

    public CompositeData[] getReports()
    {
        List<CompositeData> details = describe(null);
        return details.toArray(new CompositeData[details.size()]);
    }

    private List<CompositeData> describe(String[] reportIDs)
    {
        List<String> wanted = reportIDs == null || reportIDs.length == 0 ? null : Arrays.asList(reportIDs);
        List<CompositeData> details = new ArrayList<CompositeData>();
        describe(queued, "queued", wanted, details);
        describe(inProgress, "inProgress", wanted, details);
        return details;
    }

    private static void describe(InteractiveReportGeneralList list, String state, List<String> wanted, List<CompositeData> details)
    {
        for (ReportServerRequestInformation request : list.getRequests()) {
            if (wanted == null || wanted.contains(request.getRequestID())) {
                try {
                    details.add(new CompositeDataSupport(REPORT_TYPE, ITEM_NAMES,
                            new Object[] { request.getRequestID(), Integer.valueOf(request.getProcessID()), state }));
                } catch (OpenDataException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
