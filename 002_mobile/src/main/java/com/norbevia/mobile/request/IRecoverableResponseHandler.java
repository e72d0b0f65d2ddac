/*
 * Contract for handlers that accept a server response through canHandle and then, in handle,
 * return the next request to send or throw.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.task.ITaskMonitor;

public interface IRecoverableResponseHandler
{
    public boolean canHandle(IServerResponse response) throws CMException;

    public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException;
}
