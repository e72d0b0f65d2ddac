package com.norbevia.mobile.server.monitoring;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;

/**
 * A collection of interactive report requests.
 */
public interface MobileInteractiveReports  extends InteractiveReportList {

    /**
     * Add a request to this collection
     */
    void add(ReportRequestInformation request);

    /**
     * Attempt to remove a request from this collection by renderId.
     * If not found, returns null.
     */
    ReportRequestInformation remove(int iRenderId);
    
    /**
     * Attempt to remove a request from this collection by sessionID+requestId+reportPath+username.
     * If not found, returns null.
     */
    ReportRequestInformation remove(String adminRequestId);

    /**
     * Attempt to retrieve a request from this collection by renderId.
     * If not found, returns null.
     */
    ReportRequestInformation get(int iRenderId);
    
    /**
     * Attempt to retrieve a request from this collection by sessionID+requestId+reportPath+username.
     * If not found, returns null.
     */
    ReportRequestInformation get(String adminRequestId);
}
