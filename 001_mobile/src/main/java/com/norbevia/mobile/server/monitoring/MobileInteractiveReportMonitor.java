/*
 * Wraps another monitor bean and forwards every call to it, with arguments and return values
 * unchanged. The factory puts either the real monitor or the empty stub behind it, so callers hold
 * the same type whether or not monitoring is active.
 */
package com.norbevia.mobile.server.monitoring;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorMBean;

import javax.management.openmbean.CompositeData;

public class MobileInteractiveReportMonitor implements InteractiveReportMonitorMBean {

    /**
     * Must be non-null, because every method dereferences it without a check.
     */
    private InteractiveReportMonitorMBean monitorDelegate = null; 
    
    public MobileInteractiveReportMonitor (InteractiveReportMonitorMBean interactiveReportMonitor) 
    {
        this.monitorDelegate = interactiveReportMonitor;
    }
    
    @Override
    public String[] cancelReports(String[] reportIDs, String[] dispatchers,
            String passportID) 
    {
        return this.monitorDelegate.cancelReports(reportIDs, dispatchers, passportID);
    }

    @Override
    public String[] cancelReports(String[] reportIDs, String[] dispatchers,
            String passportID, String contentLocale) 
    {
        return this.monitorDelegate.cancelReports(reportIDs, dispatchers, passportID, contentLocale);
    }

    @Override
    public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers,
            String contentLocale, String passportID) 
    {
        // The parameter order differs between overloads: getDetails takes contentLocale before
        // passportID, while cancelReports puts contentLocale last.
        return this.monitorDelegate.getDetails(reportIDs, dispatchers, contentLocale, passportID);
    }

    @Override
    public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers,
            String contentLocale, int pageOffset, int pageSize,
            String passportID) 
    {
        // The paged overloads pass pageOffset and pageSize straight through, so any range checking
        // is left to the delegate.
        return this.monitorDelegate.getDetails(reportIDs, dispatchers, contentLocale, pageOffset, pageSize, passportID);
    }

    @Override
    public CompositeData[] getDetails(String[] reportIDs, String[] dispatchers,
            String contentLocale, int pageOffset, int pageSize,
            String passportID, boolean shown) 
    {
        return this.monitorDelegate.getDetails(reportIDs, dispatchers, contentLocale, pageOffset, pageSize, passportID, shown);
    }

    @Override
    public CompositeData[] getReports() 
    {
        return this.monitorDelegate.getReports();
    }

}
