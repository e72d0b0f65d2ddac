/*
 * Answers status requests with the XML produced by the shared STStatusProviders instance, wrapped
 * as an XML response; it keeps no state and does not use the session or request.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.status.STStatusProviders;

public class StatusHandler implements IHandler
{
    public StatusHandler()
    {
    }
    
    public String getName()
    {
        return "status";
    }
    
    public SCResponse handleRequest(SCUserSession session, ISCRequest request) throws CMException
    {
        return SCResponse.fromXml(STStatusProviders.getInstance().getStatus());
    }
}
