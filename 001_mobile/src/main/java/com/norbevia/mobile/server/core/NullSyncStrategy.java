package com.norbevia.mobile.server.core;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.vm.VM;

/**
 * 
 * A Sync Strategy for devices that don't need Service2 data synced with them.
 * 
 *
 */
public class NullSyncStrategy implements ISyncStrategy {
    /**
     * Logs under SCReportManager's class, not this one.
     */
    private static Class CLASS = SCReportManager.class;
    
    @Override
    public String getName() {
        // "N" is the name reported for this strategy.
        return "N";
    }

    @Override
    public void triggerSync(User user, Device device, int renderID, String reportName) throws CMException {
        VM.log(CLASS, 2, "did not push data to " + user.userID
                + " because no s2 sync available for this user (user strategy "
                + (device.getSyncStrategy() == null ? "null" : device.getSyncStrategy()) + ")");
    }

    @Override
    public String getAdditionalContentForResponse(int userId, String pushId, boolean isTabViewer) {
        // No sync strategy, no extra data for responses
        return "";
    }
}
