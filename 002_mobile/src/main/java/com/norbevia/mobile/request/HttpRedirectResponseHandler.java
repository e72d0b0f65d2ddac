/*
 * Follows HTTP 301 and 302 replies by turning their Location header into a new GET request.
 * canHandle accepts only those two codes. handle resolves the location through the options and
 * copies the current request's headers and cookie, but not its body arguments, to the new URI,
 * whose query becomes the new arguments.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VMOptions;

public class HttpRedirectResponseHandler implements IRecoverableResponseHandler
{
    private VMOptions options;

    private static final Class CLASS = BadServerResponseHandler.class;

    public HttpRedirectResponseHandler(VMOptions options) {
        this.options = options;
    }

    public boolean canHandle(IServerResponse response) throws CMException {
        switch (response.getResponseCode()) {
            case 301:
            case 302:
                return true;
        }
        return false;
    }

    public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException {
        String location = response.getHeader(CMUrlConstants.HEADER_LOCATION);
        // A missing or empty Location gives CMException 1156 carrying the status, for example
        // "302".
        if (location == null || location.length() == 0)
            throw new CMException(1156, new String[] { Integer.toString(response.getResponseCode()) }, "no 'Location' header provided");

        URI newUri = options.effectiveServerUrlFollowRedirect(location);
        IServerRequest newRequest = request.copy(newUri, IServerRequest.COPY_HEADERS);
        newRequest.setRequestMethod(IServerRequestFactory.REQUEST_TYPE_GET);
        return newRequest;
    }
}
