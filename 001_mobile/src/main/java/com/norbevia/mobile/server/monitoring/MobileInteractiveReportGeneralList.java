/*
 * Supplies cancel commands for one report list and binds each command to the shared monitoring
 * controller, so a cancel issued from the monitor reaches the controller's state tracking.
 */
package com.norbevia.mobile.server.monitoring;

import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportCancellation;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportGeneralList;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportList;
import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

public class MobileInteractiveReportGeneralList extends InteractiveReportGeneralList {

    protected final InteractiveReportMonitoringController monitoringController;
    
    public MobileInteractiveReportGeneralList(InteractiveReportList aReportList, InteractiveReportMonitoringController aMonitoringController) {
        super(aReportList);
        monitoringController = aMonitoringController;
    }
    
    @Override
    public InteractiveReportCancellation getCancellationCommand(final String aReportID, final String aPassportID, ReportServerRequestInformation request) {
        // The cast requires a ReportRequestInformation, or a ClassCastException is thrown. For
        // MobileReportRequestInformation the process ID is always 0, and render ID 42 pairs with
        // report ID "42".
        int aProcessID = ((ReportRequestInformation) request).getProcessID();
        int aRenderID = ((ReportRequestInformation) request).getRenderID();
        return new MobileInteractiveReportCancellation(aPassportID, aReportID, aProcessID, aRenderID, monitoringController);
    }
    
}
