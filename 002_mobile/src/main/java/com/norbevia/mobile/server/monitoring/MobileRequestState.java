package com.norbevia.mobile.server.monitoring;

/**
 * State of a report request.
 */
public interface MobileRequestState {
    
    /**
     * Pending, in-progress and canceled state queries; a canceled-by-user request also reports
     * canceled, per the promotion methods.
     */
    boolean isRequestPending();
    boolean isRequestInProgress();
    boolean isRequestCanceled();
    boolean isRequestCanceledByUser();
}
