/*
 * Defines a handler that first tests whether a request matches it, through matchesRequest, before
 * executeRequest runs it.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;

public interface IConditionalHandler
{
    
    String getName();
    
    boolean matchesRequest(ISCRequest request);
    
    SCResponse executeRequest(SCUserSession session, ISCRequest request) throws Exception;
    
}
