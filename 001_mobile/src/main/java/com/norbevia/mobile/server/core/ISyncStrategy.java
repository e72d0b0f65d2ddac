package com.norbevia.mobile.server.core;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.User;

/**
 * A sync strategy for this user, used to decide how to talk
 * to the user and in the end how to sync data.
 *
 */
public interface ISyncStrategy {
    
    /**
     * Returns the name of the strategy.
     * @return String
     */
    public String getName();
    
    /**
     * Triggers sync for the given user's new render.
     * 
     * @throws CMException
     * @param user User object representing the user
     * @param userDevice The Device that the user's new report was created against
     * @param renderID
     * @param reportName
     */
    public void triggerSync(User user, Device userDevice, int renderID, String reportName) throws CMException;
    
    /**
     * Extra text to add to a device's response; a strategy with nothing to add returns an empty
     * string.
     */
    public String getAdditionalContentForResponse(int userId, String pushId, boolean isTabViewer) throws CMException;
}
