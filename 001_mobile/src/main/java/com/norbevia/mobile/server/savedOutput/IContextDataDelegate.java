package com.norbevia.mobile.server.savedOutput;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.server.core.ISCRequest;

/**
 * An interface for returning a json string for context data in a savedoutput.
 */
public interface IContextDataDelegate {

    /**
     * Gets a JSON string that contains the context data for a R&SVP / BLU object, using the c8connection API to get the
     * information back in json format directly.
     * 
     * @param connection
     * @param request
     * @param storeId
     * @return the context data as a JSON string
     */
    public String getContextDataAsJson(C8Connection connection, ISCRequest request, String storeId);
}
