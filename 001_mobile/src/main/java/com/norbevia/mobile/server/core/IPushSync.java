package com.norbevia.mobile.server.core;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.User;

/**
 * A way of pushing messages to devices that are using push sync.
 * 
 *
 */
public interface IPushSync {
    /**
     * Pushes sync data for the current user's render.
     * 
     * @param user User
     * @param device Device
     * @param renderID
     * @param reportName
     * @throws CMException
     */
    public void pushSync(User user, Device device, int renderID, String reportName) throws CMException;
}
