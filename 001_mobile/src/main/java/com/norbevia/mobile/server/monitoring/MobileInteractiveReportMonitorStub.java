/*
 * Answers every monitor call with an empty array of the declared type and ignores all arguments. A
 * caller holding it therefore sees no reports, no details and no canceled IDs, and never gets
 * null.
 */
package com.norbevia.mobile.server.monitoring;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorMBean;

import javax.management.openmbean.CompositeData;

public class MobileInteractiveReportMonitorStub implements InteractiveReportMonitorMBean
{

    @Override
    public String[] cancelReports(String[] reportIDs, String[] dispatchers,
            String passportID) {
        // Each call allocates a new zero-length array, so no array instance is shared between
        // callers.
        String[] stub = new String[0];
        return stub;
    }

    @Override
    public String[] cancelReports(String[] reportIDs, String[] dispatchers,
            String passportID, String contentLocale) {
        String[] stub = new String[0];
        return stub;
    }

    @Override
    public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers,
            String contentLocale, String passportID) {
        CompositeData[] stub = new CompositeData[0];
        return stub;
    }

    @Override
    public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers,
            String contentLocale, int pageOffset, int pageSize,
            String passportID) {
        CompositeData[] stub = new CompositeData[0];
        return stub;
    }

    @Override
    public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers,
            String contentLocale, int pageOffset, int pageSize,
            String passportID, boolean shown) {
        CompositeData[] stub = new CompositeData[0];
        return stub;
    }

    @Override
    public CompositeData[] getReports() {
        // Reports no entries, so a monitoring view backed by this bean lists zero reports.
        CompositeData[] stub = new CompositeData[0];
        return stub;
    }

}
