/*
 * Defines the common contract for named request handlers that turn a session and request into a
 * response.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;

public interface IHandler
{

    String getName();
    
    SCResponse handleRequest(SCUserSession session, ISCRequest request) throws Exception;

}
