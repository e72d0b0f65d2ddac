/*
 * Claims every 401 response whose authenticate header is missing or names a scheme other than
 * Basic. It logs the scheme and throws CMException 1158, so handle never returns a request. A 401
 * for Basic is left to other handlers.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;

/**
 * Handles HTTP 401 Unauthorized responses for protocols that aren't
 * supported.
 */
public class OtherAuthenticationFaultHandler implements IRecoverableResponseHandler {
    
    private static final Class CLASS = OtherAuthenticationFaultHandler.class;
    
    public boolean canHandle(IServerResponse response) throws CMException {
        if (response.getResponseCode() == 401) {
            final String authenticateHeader = response.getHeader(CMUrlConstants.HEADER_AUTHENTICATE);
            // The comparison ignores case, so "BASIC realm=x" is not claimed, while "Digest ..."
            // or a missing header is.
            if (authenticateHeader == null || !authenticateHeader.toLowerCase().startsWith("basic")) {
                return true;
            }
        }
        return false;
    }

    public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException {
        String authenticateHeader = response.getHeader(CMUrlConstants.HEADER_AUTHENTICATE);
        // "(unknown)" is substituted so that neither the log line nor the exception parameter is
        // null.
        if (authenticateHeader == null) authenticateHeader = "(unknown)";
        VM.log(CLASS, 3, "unsupported HTTP authenticate protocol: "+authenticateHeader);
        throw new CMException(1158, new String[] {authenticateHeader});
    }
    
}
