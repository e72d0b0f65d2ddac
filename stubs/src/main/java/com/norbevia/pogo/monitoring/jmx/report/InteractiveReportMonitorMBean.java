// Stand-in for the dispatcher SDK interface com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorMBean: the JMX operations of the interactive report monitor.
package com.norbevia.pogo.monitoring.jmx.report;

import javax.management.openmbean.CompositeData;

public interface InteractiveReportMonitorMBean
{
    String[] cancelReports(String[] reportIDs, String[] dispatchers, String passportID);

    String[] cancelReports(String[] reportIDs, String[] dispatchers, String passportID, String contentLocale);

    CompositeData[] getDetails(String[] reportIDs, String[] dispatchers, String contentLocale, String passportID);

    CompositeData[] getDetails(String[] reportIDs, String[] dispatchers, String contentLocale, int pageOffset, int pageSize, String passportID);

    CompositeData[] getDetails(String[] reportIDs, String[] dispatchers, String contentLocale, int pageOffset, int pageSize, String passportID, boolean shown);

    CompositeData[] getReports();
}
