/*
 * Holds one interactive report request: identifiers and report path taken from the request
 * envelope and portal item, three timestamps, and a lifecycle state. The state is an inner object
 * that is replaced on each promotion. Pending can become in progress, admin-canceled or
 * user-canceled; in progress can become either canceled state; both canceled states ignore every
 * further promotion. The query methods just ask the current state object, so a new state needs a
 * class that answers all four flags and all three promotions.
 */
package com.norbevia.mobile.server.monitoring;

import com.norbevia.mobile.common.C8;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import org.dom4j.Element;

public class MobileReportRequestInformation implements ReportRequestInformation
{
    /**
     * The render ID is the numeric key. reportID is its decimal text and serves as the request ID
     * that every map and list uses.
     */
    private final int renderID;
    private final String reportID;
    private final String passportID;
    private final String reportPath;
    private final Element requestBody;

    /**
     * Times are epoch milliseconds from System.currentTimeMillis. startedExecutingTime stays 0
     * until setStartedExecutingTime is called, which the controller does on promotion to in
     * progress.
     */
    private final Long startTime;
    private Long startedExecutingTime;
    private Long lastAccessed;

    /**
     * Each transition returns the state to switch to, which may be the same object.
     */
    private interface RequestState extends MobileRequestState
    {
        public RequestState promoteRequestToInProgressState();
        public RequestState promoteRequestToCanceledStateByAdmin();
        public RequestState promoteRequestToCanceledStateByUser();
    }
    
    /**
     * Admin cancel is final, since every promotion returns this object. It sets isRequestCanceled,
     * while user cancel sets isRequestCanceledByUser, so the two flags tell the cancel sources
     * apart.
     */
    private class AdminCanceledRequest implements RequestState
    {
        public boolean isRequestCanceled() {
            return true;
        }

        public boolean isRequestCanceledByUser() {
            return false;
        }
        
        public boolean isRequestInProgress() {
            return false;
        }

        public boolean isRequestPending() {
            return false;
        }
        
        public RequestState promoteRequestToCanceledStateByAdmin() {
            return this;
        }
        
        public RequestState promoteRequestToCanceledStateByUser() {
            return this;
        }
        
        public RequestState promoteRequestToInProgressState() {
            return this;
        }
    }
    
    /**
     * User cancel is also final. Its isRequestCanceled is false, so code testing for any cancel
     * must check both flags.
     */
    private class UserCanceledRequest implements RequestState
    {
        public boolean isRequestCanceled() {
            return false;
        }

        public boolean isRequestCanceledByUser() {
            return true;
        }
        
        public boolean isRequestInProgress() {
            return false;
        }

        public boolean isRequestPending() {
            return false;
        }
        
        public RequestState promoteRequestToCanceledStateByAdmin() {
            return this;
        }
        
        public RequestState promoteRequestToCanceledStateByUser() {
            return this;
        }
        
        public RequestState promoteRequestToInProgressState() {
            return this;
        }
    }
    
    /**
     * In progress can only move on to a cancel; asking for in progress again keeps this object.
     */
    private class InProgressRequest implements RequestState
    {
        public boolean isRequestCanceled() {
            return false;
        }

        public boolean isRequestCanceledByUser() {
            return false;
        }
        
        public boolean isRequestInProgress() {
            return true;
        }

        public boolean isRequestPending() {
            return false;
        }
                
        public RequestState promoteRequestToCanceledStateByAdmin() {
            return new AdminCanceledRequest();
        }
        
        public RequestState promoteRequestToCanceledStateByUser() {
            return new UserCanceledRequest();
        }
        
        public RequestState promoteRequestToInProgressState() {
            return this;
        }
    }
    
    /**
     * The starting state and the only one that can reach in progress; it can also go straight to
     * either cancel.
     */
    private class PendingRequest implements RequestState
    {
        public boolean isRequestCanceled() {
            return false;
        }

        public boolean isRequestCanceledByUser() {
            return false;
        }
        
        public boolean isRequestInProgress() {
            return false;
        }

        public boolean isRequestPending() {
            return true;
        }
                
        public RequestState promoteRequestToCanceledStateByAdmin() {
            return new AdminCanceledRequest();
        }
        
        public RequestState promoteRequestToCanceledStateByUser() {
            return new UserCanceledRequest();
        }
        
        public RequestState promoteRequestToInProgressState() {
            return new InProgressRequest();
        }
    }
    
    /**
     * Field initializers run before the constructor body, so every new request starts pending.
     */
    private RequestState currentState = new PendingRequest();

    public MobileReportRequestInformation(int aRenderID, BIBusEnvelope aRequestEnvelope, C8.PortalItem aPortalItem)
    {
        this.renderID = aRenderID;
        // Render ID 42 gives request ID "42", matching createRequestID in the list and the
        // controller.
        this.reportID = Integer.toString(aRenderID);
        // The envelope and portal item must be non-null, because both are dereferenced here.
        this.passportID = aRequestEnvelope.getPassportID();
        this.reportPath = aPortalItem.cmPath;
        this.requestBody = aRequestEnvelope.getBody();

        this.startTime = new Long(System.currentTimeMillis());
        // The last access time starts equal to the start time and moves forward each time the
        // controller calls setLastAccessed during a promotion or cancel.
        this.lastAccessed = this.startTime;
        // Zero means execution has not started yet.
        this.startedExecutingTime = new Long(0);
    }
    
    public String getRequestID()
    {
        return this.reportID;
    }
    
    public int getRenderID()
    {
        return this.renderID;
    }
    
    public String getPassportID()
    {
        return this.passportID;
    }
    
    /**
     * Always 0 here, so cancel commands built from this request carry process ID 0.
     */
    public int getProcessID()
    {
        return 0;
    }
    
    public String getReportPath()
    {
        return this.reportPath;
    }
    
    public Element getRequestBody()
    {
        return this.requestBody;
    }

    public long getStartTime()
    {
        // Unboxes the Long start time, which the constructor always sets, so it is never null.
        return this.startTime;
    }
    
    public long getLastAccessed()
    {
        synchronized (this.lastAccessed)
        {
            return this.lastAccessed;            
        }
    }
    
    public void setLastAccessed()
    {
        synchronized (this.lastAccessed)
        {
            this.lastAccessed = new Long(System.currentTimeMillis());
        }
    }

    public long getStartedExecutingTime()
    {
        synchronized (this.startedExecutingTime)
        {
            return this.startedExecutingTime;            
        }
        
    }
    
    public void setStartedExecutingTime()
    {
        synchronized (this.startedExecutingTime)
        {
            this.startedExecutingTime = new Long(System.currentTimeMillis());
        }
    }
      
    public boolean isRequestCanceled()
    {
        boolean requestCanceled;
        synchronized (this.currentState)
        {
            requestCanceled = this.currentState.isRequestCanceled();
        }
        return requestCanceled;
    }
    
    public boolean isRequestCanceledByUser()
    {
        boolean requestCanceledByUser;
        synchronized (this.currentState)
        {
            requestCanceledByUser= this.currentState.isRequestCanceledByUser();
        }
        return requestCanceledByUser;
    }
    
    public boolean isRequestInProgress()
    {
        boolean requestInProgress;
        synchronized (this.currentState)
        {
            requestInProgress = this.currentState.isRequestInProgress();
        }
        return requestInProgress;
    }
    
    public boolean isRequestPending()
    {
        boolean requestPending;
        synchronized (this.currentState)
        {
            requestPending = this.currentState.isRequestPending();
        }
        return requestPending;
    }
 
    /**
     * Replaces currentState with whatever the current state returns, so a request that is already
     * canceled ignores later promotions without error.
     */
    public void promoteRequestToCanceledStateByAdmin()
    {
        synchronized (this.currentState)
        {
            this.currentState = this.currentState.promoteRequestToCanceledStateByAdmin();
        }
    }
    
    public void promoteRequestToCanceledStateByUser()
    {
        synchronized (this.currentState)
        {
            this.currentState = this.currentState.promoteRequestToCanceledStateByUser();
        }
    }
    
    /**
     * From pending this yields in progress; from any other state the state is unchanged.
     */
    public void promoteRequestToInProgressState()
    {
        synchronized (this.currentState)
        {
            this.currentState = this.currentState.promoteRequestToInProgressState();
        }
    }
}
