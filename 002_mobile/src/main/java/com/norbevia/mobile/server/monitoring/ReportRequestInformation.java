package com.norbevia.mobile.server.monitoring;

import com.norbevia.pogo.reportservice.ReportServerRequestInformation;

/**
 * Report request information.
 */
public interface ReportRequestInformation extends ReportServerRequestInformation, MobileRequestState {
    
    /**
     * Return the renderId for this request
     */
    int getRenderID();
    
    /**
     * Set the timestamp for the start of the rendering
     */
    void setStartedExecutingTime();
    
    /**
     * Set the timestamp for when this request was last accessed
     */
    void setLastAccessed();
        
    /**
     * Promote this pending request to an in progress request
     */
    void promoteRequestToInProgressState();
    
    /**
     * Promote this pending request to a canceled request by admin
     */
    void promoteRequestToCanceledStateByAdmin();
    
    /**
     * Promote this pending request to a canceled request by user
     */
    void promoteRequestToCanceledStateByUser();
    
}
