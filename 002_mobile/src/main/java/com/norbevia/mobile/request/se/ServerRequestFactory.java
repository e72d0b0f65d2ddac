/*
 * Factory that gives every request it creates to ServerRequest, so each request made through it
 * runs on HttpClient with the NTLM fallback; the options and credential prompter are passed to the
 * base factory.
 */
package com.norbevia.mobile.request.se;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ICredentialPrompter;
import com.norbevia.mobile.request.IServerRequest;
import com.norbevia.mobile.request.IServerRequestFactory;
import com.norbevia.mobile.request.URI;
import com.norbevia.mobile.vm.VMOptions;

public class ServerRequestFactory extends IServerRequestFactory {

	public ServerRequestFactory (VMOptions options, ICredentialPrompter credentialPrompter) {
		super(options, credentialPrompter);
	}

	public IServerRequest create(int requestType, URI uri) throws CMException {
		return new ServerRequest(requestType, uri);
	}

}
