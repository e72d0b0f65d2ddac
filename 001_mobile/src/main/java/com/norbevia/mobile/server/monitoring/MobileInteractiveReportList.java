/*
 * Holds interactive report requests in a map keyed by request ID. Lookups and removals work by
 * that ID or by a render ID turned into its decimal string. Every access locks the map itself, so
 * separate instances can serve as queued and in-progress lists shared across threads. getRequests
 * returns a copy, so callers can walk it while other threads add or remove entries.
 */
package com.norbevia.mobile.server.monitoring;

import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class MobileInteractiveReportList implements MobileInteractiveReports
{
    private HashMap<String, ReportRequestInformation> interactiveReports = null;
    
    public MobileInteractiveReportList()
    {
        interactiveReports = new HashMap<String, ReportRequestInformation>();
    }
    
    /**
     * Must give the same key as getRequestID of the stored requests, or int-based lookups miss.
     * For MobileReportRequestInformation, render ID 42 gives "42" on both sides.
     */
    protected String createRequestID(int aRenderID)
    {
        return Integer.toString(aRenderID);
    }
    
    public void add(ReportRequestInformation aRequest)
    {
        synchronized (this.interactiveReports) 
        {            
            // A null request is ignored without error. A second request with the same ID replaces
            // the first.
            if ( null != aRequest) 
            {
                this.interactiveReports.put(aRequest.getRequestID(), aRequest);
            }
        }
    }

    public ReportRequestInformation remove(int aRenderID)
    {
        ReportRequestInformation information;
        synchronized (this.interactiveReports) 
        {
            // Returns null when no entry has that ID, for example when the request was already
            // moved to another list.
            information = this.interactiveReports.remove(createRequestID(aRenderID));
        }
        return information;
    }

    public ReportRequestInformation remove(String aReportID)
    {
        ReportRequestInformation information;
        synchronized (this.interactiveReports) 
        {
            information = this.interactiveReports.remove(aReportID);
        }
        return information;
    }

    public ReportRequestInformation get(int aRenderID)
    {
        ReportRequestInformation reportRequest = null;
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

    public ReportRequestInformation get(String aReportID)
    {
        ReportRequestInformation reportRequest = null;
        synchronized (this.interactiveReports) 
        {
            if (this.interactiveReports.containsKey(aReportID))
            {
                reportRequest = this.interactiveReports.get(aReportID);
            }
        }
        return reportRequest;
    }
    
    public Collection<ReportServerRequestInformation> getRequests() 
    {
        Collection<ReportServerRequestInformation> interactiveRequests;
        synchronized (this.interactiveReports)
        {
            // Copies the values while the lock is held, so the returned list does not change when
            // the map later does.
            interactiveRequests = new ArrayList<ReportServerRequestInformation>(this.interactiveReports.values());
        }

        return interactiveRequests;
    }    
  
}
