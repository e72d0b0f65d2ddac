package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ICredentialPrompter;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;

/**
 * A factory for creating IServerRequest objects.
 */
public abstract class IServerRequestFactory {
	
	private static final Class CLASS = IServerRequestFactory.class;
	
	/** the integer for the request type to be a HTTP GET */
	public static int REQUEST_TYPE_GET = 0;
	
	/** the integer for the request type to be a HTTP POST */
	public static int REQUEST_TYPE_POST = 1;
	
	private final VMOptions options;
	private final ICredentialPrompter credentialPrompter;
	
	/**
	 * Instantiates a new server request factory.
	 *
	 * @param options the VM options
	 * @param credentialPrompter the credential prompter to prompt the user for the
	 * server URL, if that URL was not previously set
	 */
	public IServerRequestFactory(VMOptions options, ICredentialPrompter credentialPrompter) {
		this.options = options;
		this.credentialPrompter = credentialPrompter;
	}
	
	/**
	 * Creates a server request pointing to the mobileService with the
	 * given path.
	 *
	 * @param path the path relative to mobileService
	 * @param requestType the type of request to create -
	 * 	IServerRequestFactory.REQUEST_TYPE_GET or
	 * 	IServerRequestFactory.REQUEST_TYPE_POST
	 * @return the created server request
	 * @throws CMException thrown if an error occurs
	 */
	public final IServerRequest createServerRequest(String path, int requestType) throws CMException {
		// The prompt repeats until setServerUrl and save both succeed, and each failure is passed
		// back to the prompter so it can show why. There is no cancel path here, so the loop only
		// ends when a URL is accepted or the prompter itself throws.
		if (!options.serverUrlLooksOK() && credentialPrompter != null) {
			Exception lastEx = null;
			for (;;) {
				VM.log(CLASS, 1, "IServerRequestFactory.createServerRequest: calling promptServerUrl");
				// On the first pass lastEx is null, which tells the prompter no attempt has failed
				// yet.
				String newServerUrl = credentialPrompter.promptServerUrl(options.getServerUrl(), lastEx);
				try {
					options.setServerUrl(newServerUrl, true);
					options.save();
				} catch (CMException ex) {
					lastEx = ex;
					continue;
				}
				break;
			}
		}
        
		// The effective URI is copied before the path is appended, so the shared URI held by the
		// options is never changed.
		URI uri = options.getEffectiveServerUri().copy();
		// For a path "reports" the request URI ends in "/mobileService/reports".
		uri.appendToPath("/mobileService/" + path);
        
		IServerRequest request = create(requestType, uri);
		return request;
	}
	
	/**
	 * Creates a server request pointing to the mobileService.
	 *
	 * @param requestType the type of request to create -
	 * 	IServerRequestFactory.REQUEST_TYPE_GET or
	 * 	IServerRequestFactory.REQUEST_TYPE_POST
	 * @return the created server request
	 * @throws CMException thrown if an error occurs
	 */
	public final IServerRequest createServerRequest(int requestType) throws CMException {
		// This is the same prompt loop as in the path-based overload. It ends only when the new
		// URL is saved without a CMException.
		if (!options.serverUrlLooksOK() && credentialPrompter != null) {
			Exception lastEx = null;
			for (;;) {
				VM.log(CLASS, 1, "IServerRequestFactory.createServerRequest: calling promptServerUrl");
				String newServerUrl = credentialPrompter.promptServerUrl(options.getServerUrl(), lastEx);
				try {
					options.setServerUrl(newServerUrl, true);
					options.save();
				} catch (CMException ex) {
					lastEx = ex;
					continue;
				}
				break;
			}
		}
        
		// This request does not add a mobileService path segment. The service is chosen through
		// the b_action argument instead.
		IServerRequest request = create(requestType, options.getEffectiveServerUri().copy());
		request.setArgument("b_action", "mobileService");
		return request;
	}
	
	/**
	 * Creates a server request that points to the given URI and has
	 * the request type of <b>type</b>.
	 *
	 * @param type the request type - IServerRequestFactory.REQUEST_TYPE_GET
	 * or IServerRequestFactory.REQUEST_TYPE_POST
	 * @param uri the URI
	 * @return the I server request
	 * @throws CMException the CM exception
	 */
	protected abstract IServerRequest create(int type, URI uri) throws CMException;
    
	/**
	 * Gets the VM options.
	 *
	 * @return the VM options
	 */
	protected final VMOptions getOptions() {
		return options;
	}
}
