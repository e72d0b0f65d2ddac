package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ICredentialPrompter;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;

/**
 * Looks for responses that we get if the server url they entered is incorrect,
 * and if seen, prompts for a new server url and submits the request again.
 */
public class BadServerResponseHandler
	implements IRecoverableResponseHandler
{
	private final static Class CLASS = BadServerResponseHandler.class;
	
	private VMOptions options;
	private ICredentialPrompter credentialPrompter;

	
	public BadServerResponseHandler(VMOptions options, ICredentialPrompter credentialPrompter)
	{
		this.options = options;
		this.credentialPrompter = credentialPrompter;
	}
	
	public boolean canHandle(IServerResponse response) throws CMException
	{
		// Without a prompter there is no way to ask for a new URL, so these responses are left to
		// other handlers.
		if (credentialPrompter == null) return false;
		
		switch (response.getResponseCode())
		{
		case 404: // not found
		case 410: // gone
		case 405: // method not allowed
		case 502: // bad gateway
		case 400: // bad request
			return true;
		default:
			return false;
		}
	}

	public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor)
		throws CMException
	{
		VM.log(CLASS, 1, "BadServerResponseHandler.handle: " + originalRequest.toString());
		VM.log(CLASS, 1, "BadServerResponseHandler.handle responseCode: " + response.getResponseCode());
		Exception lastEx;
		
		// save information about this exception
		if (response != null)
		{
			VM.log(CLASS, 2, "received HTTP response: " + response.getResponseCode());
			lastEx = new CMException(1156, new String[]{Integer.toString(response.getResponseCode())});
		}
		else
		{
			lastEx = new CMException(1156, new String[]{"404"});
		}
		
		// Loops until the new URL is accepted and saved; only cancellation through the task
		// monitor or an exception from the prompter ends it otherwise.
		while (true)
		{
			taskMonitor.throwIfCancelled();
			VM.log(CLASS, 1, "BadServerResponseHandler.handle: calling promptServerUrl");
			String newServerUrl = credentialPrompter.promptServerUrl(options.getServerUrl(), lastEx);

			try
			{
				options.setServerUrl(newServerUrl, true);
				options.save();
				// The copied request targets the newly saved server URI.
				IServerRequest newRequest = request.copy(options.getEffectiveServerUri(), 3);
				return newRequest;
			}
			catch (CMException ex)
			{
				// fall through and prompt again
				lastEx = ex;
			}
		}
	}
	
}
