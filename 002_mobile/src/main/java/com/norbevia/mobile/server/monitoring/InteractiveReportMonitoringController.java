package com.norbevia.mobile.server.monitoring;

import com.norbevia.mobile.common.C8;
import com.norbevia.pogo.pdk.BIBusEnvelope;

/**
 * Interactive Report Monitoring Controller. 
 */
public interface InteractiveReportMonitoringController {

    /**
     * Create a pending request and add it to the pending request collection.
     */
    ReportRequestInformation createPendingRequest(int iRenderId, BIBusEnvelope biBusEnvelope, C8.PortalItem reportDO);
    
    /**
     * Promote a pending request to in progress.
     */
    ReportRequestInformation promoteToInProgressRequest(int iRenderId);
    
    /**
     * Promote a pending request to prompting.
     */
    ReportRequestInformation promoteToPromptingRequest(int iRenderId);
    
    /**
     * Promote a pending request to completed request.
     */
    ReportRequestInformation promoteToCompletedRequest(int iRenderId);

    /**
     * Attempt to get an outstanding request by renderId.
     * If not found, returns null.
     */
    ReportRequestInformation getRequest(int iRenderId);
    
    /**
     * Attempt to promote an outstanding request to the canceled state by renderId.
     * If not found, returns null.
     */
    ReportRequestInformation promoteToCanceledRequestByAdmin(int iRenderId);
    
    /**
     * Attempt to promote an outstanding request to the canceled state by sessionID+requestId+reportPath+username.
     * If not found, returns null.
     */
    ReportRequestInformation promoteToCanceledRequestByAdmin(String adminRequestId);
    
    /**
     * Attempt to promote an outstanding request to the canceled state by renderId.
     * If not found, returns null.
     */
    ReportRequestInformation promoteToCanceledRequestByUser(int iRenderId);
    
    /**
     * Attempt to promote an outstanding request to the canceled state by sessionID+requestId+reportPath+username.
     * If not found, returns null.
     */
    ReportRequestInformation promoteToCanceledRequestByUser(String userRequestId);
}
