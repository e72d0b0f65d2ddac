/*
 * Recovers from an HTTP 401 that asks for Basic authentication by building a login form from
 * cached HTTP-BASIC credentials, letting the credential prompter fill it, storing the entered
 * values in the options and returning a copy of the request to resend. When no prompter is set the
 * form is not shown: empty fields raise CMExceptionMissingCredentials, and otherwise the cached
 * values are stored again and the request is retried. A prompt answer other than 0 ends handling
 * with a CancellationException.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMExceptionMissingCredentials;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.ICredentialPrompter;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.html.HTFormElement;
import com.norbevia.mobile.task.CancellationException;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Looks for responses that indicate that the user needs to login,
 * and if seen, prompts for credentials and submits the request again.
 */
public class BasicAuthenticationFaultHandler
	implements IRecoverableResponseHandler
{
	private final static Class CLASS = BasicAuthenticationFaultHandler.class;
	
	private IResourceManager resourceManager;
	private VMOptions options;
	private ICredentialPrompter credentialPrompter;

	public BasicAuthenticationFaultHandler(IResourceManager resourceManager, VMOptions options, ICredentialPrompter credentialPrompter)
	{
		this.resourceManager = resourceManager;
		this.options = options;
		this.credentialPrompter = credentialPrompter;
	}
	
	public boolean canHandle(IServerResponse response) throws CMException
	{
		if (response.getResponseCode() == 401)
		{
			// do we understand the site's authentication scheme?
			String authenticateHeader = response.getHeader(CMUrlConstants.HEADER_AUTHENTICATE);
			if (authenticateHeader == null)
				return false;
			// The scheme test ignores case, so headers starting with 'Basic' or 'BASIC' both
			// match; any other scheme or a missing header leaves the 401 to other handlers.
			if (authenticateHeader.toLowerCase().startsWith("basic"))
			{
				return true;
			}
		}
		return false;
	}

	public IServerRequest handle(IServerRequest originalRequest, IServerRequest request, IServerResponse response, ITaskMonitor taskMonitor)
		throws CMException
	{
		String authenticateHeader = response.getHeader(CMUrlConstants.HEADER_AUTHENTICATE);
		Hashtable credentials = options.getCredentials("HTTP-BASIC", false);
		if (credentials == null)
		{
			credentials = new Hashtable();
			VM.log(CLASS, 0, "no cached basic auth credentials");
		}
		else
		{
			VM.log(CLASS, 0, "retrieved cached basic auth credentials creds are " + credentials.get("d") + ", " +credentials.get("u"));
		}
				
		// we need to prompt for credentials
		VM.log(CLASS, 0, "prompting");
		HTFormElement[] formElements = null;
		
		CMUrlHelper.AuthenticateHeader header = CMUrlHelper.parseAuthenticateHeader(authenticateHeader);
		// Stays null when a prompter exists; a non-null Vector is the signal that empty fields
		// must be reported instead of prompted for.
		Vector missingCredentials = null;
		if (credentialPrompter == null)
		{
			missingCredentials = new Vector();
		}
		Vector formElementsV = new Vector();
		
		// set label for authentication
		if ( header.realm != null && header.realm.length() > 0 )
			formElementsV.addElement(new HTFormElement(0, resourceManager.formatString(CMIDs.LOGON_ENTER_NETWORK_CREDENTIALS, header.realm), null));
		else
			formElementsV.addElement(new HTFormElement(0, resourceManager.loadString(CMIDs.LOGON_ENTER_NETWORK_CREDENTIALS_2), null));
		
		// add the domain to the login form elements if the response provides one
		if (response.getAuthenticationDomain() != null)
		{
			// Entries of type 0 carry a label string and no value, while the named entries of type
			// 1 and 2 hold the credential values that are read back after the prompt.
			formElementsV.addElement(new HTFormElement(0, resourceManager.loadString(CMIDs.LOGON_DOMAIN), null));
			// A cached domain wins and the response's domain only fills an empty one: a cache
			// without 'd' and a response domain CORP give a field preset to CORP.
			String domain = (String) credentials.get("d"); // value stored in optionsStorage
			if (domain == null || domain.length() == 0)
				domain = response.getAuthenticationDomain(); //value parsed from response header
			HTFormElement domainElt = new HTFormElement(1, "d", domain);
			formElementsV.addElement(domainElt);
			if (missingCredentials != null && (domain == null || domain.length() == 0))
				missingCredentials.addElement(domainElt);
		}
		formElementsV.addElement(new HTFormElement(0, resourceManager.loadString(CMIDs.LOGON_USERNAME), null));
		String username = (String)credentials.get("u");

		HTFormElement usernameElt = new HTFormElement(1, "u", username);
		formElementsV.addElement(usernameElt);
		if (missingCredentials != null && (username == null || username.length() == 0))
			missingCredentials.addElement(usernameElt);
		formElementsV.addElement(new HTFormElement(0, resourceManager.loadString(CMIDs.LOGON_PASSWORD), null));

		String password = (String)credentials.get("p"); // value stored in optionsStorage
		HTFormElement passwordElt = new HTFormElement(2, "p", password);
		formElementsV.addElement(passwordElt);
		if (missingCredentials != null && (password == null || password.length() == 0))
			missingCredentials.addElement(passwordElt);

		// throw the exception instead of prompting when no prompter is set.
		if (missingCredentials != null && !missingCredentials.isEmpty())
		{
			HTFormElement[] missingCredentialsA = new HTFormElement[ missingCredentials.size() ];
			missingCredentials.copyInto( missingCredentialsA );

			CMExceptionMissingCredentials e = new CMExceptionMissingCredentials(missingCredentialsA);
			VM.log(CLASS, 0, e.toString());
			throw e;
		}
		
		formElements = new HTFormElement[ formElementsV.size() ];
		formElementsV.copyInto(formElements);

		// without a prompter the cached credentials are used as they are
		int result = 0;

		if (credentialPrompter != null)
		{
			taskMonitor.throwIfCancelled();
			result = credentialPrompter.promptCredentials(resourceManager.loadString(CMIDs.AUTHENTICATE_TITLE),		
					formElements, request.isAnonymousEnabled() ? 1 : 0);
		}

		// With no prompter the result stays 0, so the cached values pass straight through this
		// branch.
		switch (result)
		{
		case 0:
			// The table is rebuilt from the form rather than merged, so a key present only in the
			// old cache is dropped; a null field value is stored as an empty string.
			credentials.clear();
			String value;
			int idx;
			for (idx=0; idx<formElements.length; idx++)
			{
				switch (formElements[idx].getType())
				{
				case 1:
				case 2:
					value = formElements[idx].getValue();
					credentials.put(formElements[idx].getName(), value == null ? "" : value); 
				}
			}
			options.setCredentials("HTTP-BASIC", credentials);
			options.save();
			VM.log(CLASS, 0, "prompted and saved");
			return request.copy();
			
		default:
			VM.log(CLASS, 1, "BasicAuthenticationFaultHandler.handle: throwing CancellationException");
			// Any nonzero prompt result stops the request instead of retrying it without
			// credentials.
			throw new CancellationException();
		}
	}
	
}
