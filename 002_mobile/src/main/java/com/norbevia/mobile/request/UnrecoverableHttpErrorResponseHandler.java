/*
 * Claims only HTTP 403 and 413 responses and turns each into a logged CMException: 1163 for 403
 * and 1164 for 413. handle never returns a request.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;

public class UnrecoverableHttpErrorResponseHandler implements IRecoverableResponseHandler
{
	
	private final static Class CLASS = BadServerResponseHandler.class;
	

	public UnrecoverableHttpErrorResponseHandler()
	{
	}
	
	public boolean canHandle(IServerResponse response) throws CMException
	{
		switch (response.getResponseCode())
		{
		case 403: // Forbidden
		case 413: // Request Entity Too Large
			return true;
		default:
			return false; // not my place
		}
	}

	
	public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor) throws CMException
	{
		switch (response.getResponseCode())
		{
		case 403:
			String message = "received HTTP 403 FORBIDDEN response"; //$NON-NLS-1$
			VM.log(CLASS, 2, message);
			throw new CMException(1163);
			
		case 413:
			// The message declared in the 403 case is in scope for the whole switch block, so this
			// case assigns it without declaring it again.
			message = "received HTTP 413 TOO LARGE response"; //$NON-NLS-1$
			VM.log(CLASS, 2, message);
			throw new CMException(1164);
		// Reached only when handle is given a response that canHandle would have refused.
		default:
			// NOT POSSIBLE
			throw new CMException(1000, "internal error, handler received invalid response"); //$NON-NLS-1$
		}
	}
}
