/*
 * A cancel command for one interactive report. Executing it passes the report ID to a monitoring
 * controller, which moves that request into the admin-canceled state. When the command is built
 * without a controller, executing it does nothing.
 */
package com.norbevia.mobile.server.monitoring;

import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportCancellation;

public class MobileInteractiveReportCancellation extends InteractiveReportCancellation 
{
    protected final String passportID;
    protected final String reportID;
    protected final int processID;
    
    protected final int renderID;
    protected final InteractiveReportMonitoringController monitoringController;
    
    /**
     * Short form for when no controller is at hand: the render ID is 0 and the controller is null,
     * so execute has no effect.
     */
    public MobileInteractiveReportCancellation(final String aPassportID, final String aReportID, final int aProcessId) {
        super(aPassportID, aReportID, aProcessId);
        
        passportID = aPassportID;
        reportID = aReportID;
        processID = aProcessId;
        
        renderID = 0;
        monitoringController = null;
    }
    
    public MobileInteractiveReportCancellation(final String aPassportID, final String aReportID, final int aProcessId, final int aRenderID, final InteractiveReportMonitoringController aMonitoringController) 
    {
        super(aPassportID, aReportID, aProcessId);
        
        passportID = aPassportID;
        reportID = aReportID;
        processID = aProcessId;
        
        renderID = aRenderID;
        monitoringController = aMonitoringController;
    }
    
    @Override
    public void execute() throws CommandExecutionException 
    {
        // The null check covers the short constructor. Only the report ID reaches the controller;
        // the passport, process and render IDs are not used here.
        if (monitoringController != null)
        {
            monitoringController.promoteToCanceledRequestByAdmin(reportID);
        }
    }
}
