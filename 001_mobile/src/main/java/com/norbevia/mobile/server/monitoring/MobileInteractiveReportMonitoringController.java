/*
 * Tracks the lifecycle of interactive report requests, keyed by render ID. A request starts
 * pending, in the controller's own map and in the queued list, and promotion to in progress moves
 * it to the in-progress list. Completion or prompting removes it from every collection. An admin
 * or user cancel drops it from the lists but keeps it in the map with a canceled state. The
 * state-changing methods lock the controller itself, so the map, the two lists and the request's
 * state change together.
 */
package com.norbevia.mobile.server.monitoring;

import com.norbevia.mobile.common.C8;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.util.HashMap;

public class MobileInteractiveReportMonitoringController implements InteractiveReportMonitoringController
{
    /**
     * Caller-supplied lists that the controller keeps in step with each request's state: pending
     * requests go in the first, in-progress ones in the second.
     */
    private MobileInteractiveReports queuedReports;
    private MobileInteractiveReports inProgressReports;
    
    /**
     * Holds every request created and not yet completed or prompted, keyed by request ID. Canceled
     * requests stay here, so a repeated cancel still finds them and does nothing.
     */
    private HashMap<String, ReportRequestInformation> interactiveReports = null;
    
    public MobileInteractiveReportMonitoringController(MobileInteractiveReports aQueuedReportsList, MobileInteractiveReports aInProgressReportsList)
    {
        this.queuedReports = aQueuedReportsList;
        this.inProgressReports = aInProgressReportsList;

        this.interactiveReports = new HashMap<String, ReportRequestInformation>();
    }
    
    /**
     * Must match getRequestID of the stored requests: render ID 7 becomes key "7", the same string
     * MobileReportRequestInformation uses as its ID.
     */
    protected String createRequestID(int aRenderID)
    {
        return Integer.toString(aRenderID);
    }
    
    public ReportRequestInformation createPendingRequest(int aRenderID, BIBusEnvelope aRequestEnvelope, C8.PortalItem aPortalItem)
    {
        ReportRequestInformation reportRequest = null;
        synchronized (this)
        {
            // A new request of this class starts pending, so it always joins the queued list. An
            // earlier entry with the same render ID is replaced in the map.
            reportRequest = new MobileReportRequestInformation(aRenderID, aRequestEnvelope, aPortalItem);
            this.interactiveReports.put(reportRequest.getRequestID(), reportRequest);
            if (reportRequest.isRequestPending())
            {
                this.queuedReports.add(reportRequest);
            }
        }
        return reportRequest;
    }
    
    public ReportRequestInformation promoteToInProgressRequest(int aRenderID)
    {
        ReportRequestInformation reportRequest = null;
        synchronized (this)
        {
           reportRequest = this.interactiveReports.get(createRequestID(aRenderID));
           // Only pending requests move on. An unknown render ID gives null, and a request that is
           // already in progress or canceled is returned as is, with no list changed.
           if ((reportRequest != null) && (reportRequest.isRequestPending()))
           {
               reportRequest.setLastAccessed();
               reportRequest.promoteRequestToInProgressState();
               // For a pending request the promotion always yields in progress, so the move
               // between lists and the start-time stamp follow.
               if (reportRequest.isRequestInProgress())
               {
                   this.queuedReports.remove(aRenderID);
                   this.inProgressReports.add(reportRequest);
                   reportRequest.setStartedExecutingTime();
               }
           }
        }
        return reportRequest;
    }
    
    public ReportRequestInformation promoteToPromptingRequest(int aRenderID)
    {
        ReportRequestInformation reportRequest = null;
        synchronized (this)
        {
            reportRequest = this.interactiveReports.get(createRequestID(aRenderID));
            if (reportRequest != null)
            {
                reportRequest.setLastAccessed();
                if (reportRequest.isRequestInProgress())
                {
                    // A request is never both in progress and pending, so at most one of these two
                    // list removals runs.
                    reportRequest = this.inProgressReports.remove(aRenderID);
                }
                if (reportRequest.isRequestPending())
                {
                    reportRequest = this.queuedReports.remove(aRenderID);
                }

                // Returns whatever the map held under that ID. A canceled request is in neither
                // list, so it is only removed from the map.
                reportRequest = this.interactiveReports.remove(reportRequest.getRequestID());
            }
        }
        return reportRequest;
    }
    
    public ReportRequestInformation promoteToCompletedRequest(int aRenderID)
    {
        ReportRequestInformation reportRequest = null;
        synchronized (this)
        {
            // Same steps as promoteToPromptingRequest. The removed request keeps its state, so
            // callers can tell completion from prompting only by which method they called.
            reportRequest = this.interactiveReports.get(createRequestID(aRenderID));
            if (reportRequest != null)
            {
                reportRequest.setLastAccessed();
                if (reportRequest.isRequestInProgress())
                {
                    reportRequest = this.inProgressReports.remove(aRenderID); 
                }
                if (reportRequest.isRequestPending())
                {
                    reportRequest = this.queuedReports.remove(aRenderID);
                }

                reportRequest = this.interactiveReports.remove(reportRequest.getRequestID());
            }
        }
        return reportRequest;
    }
    
    public ReportRequestInformation getRequest(int aRenderID)
    {
        ReportRequestInformation reportRequest = null;
        // A read-only lookup: it returns null for an unknown render ID and leaves the request in
        // place.
        synchronized (this.interactiveReports)
        {
            String requestID = createRequestID(aRenderID);
            if (this.interactiveReports.containsKey(requestID))
            {
                reportRequest = this.interactiveReports.get(requestID);
            }
        }
        return reportRequest;
    }
    
    protected boolean isValidPendingOrInProgressReportRequest(ReportRequestInformation aReportRequest)
    {
        // Admin-canceled requests report isRequestCanceled and user-canceled ones report
        // isRequestCanceledByUser, so both flags are needed to exclude every canceled state.
        return ((aReportRequest != null) && (!aReportRequest.isRequestCanceled()) && (!aReportRequest.isRequestCanceledByUser()));
    }
    
    protected ReportRequestInformation promoteToCanceledRequest(String aReportID, boolean fromAdminUI)
    {
        ReportRequestInformation reportRequest = null;
        synchronized (this)
        {
            reportRequest = this.interactiveReports.get(aReportID);
            // A second cancel of the same ID fails this test and returns the already-canceled
            // request unchanged. An unknown ID returns null.
            if (isValidPendingOrInProgressReportRequest(reportRequest))
            {
                reportRequest.setLastAccessed();
                if (reportRequest.isRequestInProgress())
                {
                    reportRequest = this.inProgressReports.remove(reportRequest.getRenderID());
                }
                if (reportRequest.isRequestPending())
                {
                    reportRequest = this.queuedReports.remove(reportRequest.getRenderID());
                }
                
                // The state changes only after the list removal, because the checks above test the
                // old pending or in-progress state. If the state flipped first, both checks would
                // be false and the request would stay in its list.
                if (fromAdminUI)
                {
                    reportRequest.promoteRequestToCanceledStateByAdmin();
                }
                else 
                {
                    reportRequest.promoteRequestToCanceledStateByUser();
                }
            }
        }
        return reportRequest;
    }
    
    public ReportRequestInformation promoteToCanceledRequestByAdmin(String aReportID)
    {
        return promoteToCanceledRequest(aReportID, true);
    }
    
    public ReportRequestInformation promoteToCanceledRequestByAdmin(int aRenderID)
    {
        // Render ID 42 becomes report ID "42" and goes through the same cancel path; the user
        // variant below works the same way.
        return promoteToCanceledRequestByAdmin(createRequestID(aRenderID));
    }

    public ReportRequestInformation promoteToCanceledRequestByUser(String aReportID)
    {
        return promoteToCanceledRequest(aReportID, false);
    }
    
    public ReportRequestInformation promoteToCanceledRequestByUser(int aRenderID)
    {
        return promoteToCanceledRequestByUser(createRequestID(aRenderID));
    }
}
