/*
 * Executes a request with Apache Commons HttpClient and falls back to BasicServerRequest when the
 * server answers 401 with an NTLM challenge. execute picks a GET or POST method from the request
 * type and arguments, applies headers, runs it without following redirects and wraps the method in
 * a ServerResponse. During the exchange cancellableObject points at whichever method or fallback
 * request is in flight, so cancel can abort it from another thread. After a fallback, bsr holds
 * that request and copy duplicates it instead.
 */
package com.norbevia.mobile.request.se;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.ILogger;
import com.norbevia.mobile.request.IServerRequest;
import com.norbevia.mobile.request.IServerRequestFactory;
import com.norbevia.mobile.request.IServerResponse;
import com.norbevia.mobile.request.URI;
import com.norbevia.mobile.standardedition.SEGetMethod;
import com.norbevia.mobile.standardedition.SEPostMethod;
import com.norbevia.mobile.task.ICancellable;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;

import java.util.Iterator;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;

public final class ServerRequest extends IServerRequest {

	private final static Class CLASS = ServerRequest.class;

	private BasicServerRequest bsr;
	/**
	 * Starts as, and is always returned to, ICancellable.NULL, so cancel needs no null check.
	 */
	private volatile ICancellable cancellableObject = ICancellable.NULL;

	public ServerRequest(int requestType, URI uri) {
		super(requestType, uri);
	}

	private static HttpClient getHttpClient() {
		// A proxy is set only when both properties are usable; if http.proxyHost is set but
		// http.proxyPort is absent or not a number such as abc, the port stays -1 and the client
		// connects directly.
		String proxyHost = null;
		int    proxyPort = -1;
		try {
			proxyHost = System.getProperty("http.proxyHost");
			proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "-1"));
		}
		catch (Exception t) {
			VM.log(CLASS, 0, "Cannot read System Properties to configure proxy host for httpclient.");
		}
		HttpClient hc    = new HttpClient();
		if (proxyHost != null && proxyPort > 0) {
			hc.getHostConfiguration().setProxy(proxyHost, proxyPort);
		}
		return hc;
	}


	public IServerResponse execute(VMOptions options, ILogger logger) throws CMException {
		try {
			String fullUrl = uri.toString();
	    	HttpMethod m;
	    	if (contents.size() > 0) {
				// A GET carries the arguments in the query string; any other request type with
				// arguments is posted.
				if (requestType == IServerRequestFactory.REQUEST_TYPE_GET) {
		    		char delim = '?';
		    		if (fullUrl.indexOf('?') > 0) {
		    			delim = '&';
		    		}
		    		for (Iterator it = contents.keySet().iterator(); it.hasNext(); ) {
		    			String key    = (String) it.next();
		    			String value = (String) contents.get(key);
		    			fullUrl += delim;
		    			fullUrl += key;
		    			fullUrl += '=';
		    			fullUrl += value;
		    			delim = '&';
		    		}
					VM.log(CLASS, 0, "getting " + fullUrl);
	    			SEGetMethod gm = new SEGetMethod(fullUrl);
	    			m = gm;
	    			cancellableObject = gm;
				}
				else {
					VM.log(CLASS, 0, "posting to " + fullUrl);
					SEPostMethod pm = new SEPostMethod(fullUrl);
					pm.setRequestHeader( "Content-Type",   "application/x-www-form-urlencoded" );
					m = pm;
	    			cancellableObject = pm;
		    		for (Iterator it = contents.keySet().iterator(); it.hasNext(); ) {
		    			String key   = (String) it.next();
		    			String value = (String) contents.get(key);
		    			// values are held encoded; decode so the post method encodes them only once
		    			pm.addParameter(key, CMUrlHelper.decodeUrl(value));
		    		}
				}
			}
			else {
				VM.log(CLASS, 0, "getting from " + fullUrl);
				SEGetMethod gm = new SEGetMethod(fullUrl);
				m = gm;
    			cancellableObject = gm;
			}
    		for (Iterator it = headers.keySet().iterator(); it.hasNext(); ) {
    			String key   = (String) it.next();
    			String value = (String) headers.get(key);
    			m.addRequestHeader(key, value);
    		}
    		HttpClient hc = getHttpClient();
    		// Redirects are not followed, so a 3xx reaches the caller as the response code.
    		m.setFollowRedirects(false);
    		hc.executeMethod(m);
    		// The method has finished, so there is nothing left for cancel to abort.
    		cancellableObject = ICancellable.NULL;
    		if (m.getStatusCode() == 401) {
    			Header authHeader = m.getResponseHeader("WWW-AUTHENTICATE");
    			// Only an NTLM challenge triggers the fallback; other 401 replies are returned as
    			// they are. The HttpClient connection is released first, and the second attempt
    			// goes to the same full URL with every header and argument copied across.
    			if (authHeader != null && authHeader.getValue().indexOf("NTLM") >= 0) {
    				m.releaseConnection();
    				bsr = new BasicServerRequest(fullUrl);
    				cancellableObject = bsr;
    	    		for (Iterator it = headers.keySet().iterator(); it.hasNext(); ) {
    	    			String key   = (String) it.next();
    	    			String value = (String) headers.get(key);
    	    			bsr.setHeader(key, value);
    	    		}
    	    		for (Iterator it = contents.keySet().iterator(); it.hasNext(); ) {
    	    			String key   = (String) it.next();
    	    			String value = (String) contents.get(key);
    	    			bsr.setArgument(key, value);
    	    		}
    	    		try {
    	    			return bsr.execute(options, logger);
    	    		}
    	    		finally {
    	    			// Cleared in finally so that a cancel after success or failure does not
    	    			// disconnect the finished fallback connection.
    	    			cancellableObject = ICancellable.NULL;
    	    		}
    			}
    		}
			return new ServerResponse (m);
		}
		catch (Exception ex) {
			VM.log (CLASS, 3, ex);
			throw new CMException(1102, ex);
		}
	}

	public IServerRequest copy () throws CMException {
		// After an NTLM fallback the copy comes from the fallback request's URL and arguments,
		// without headers.
		if (bsr != null) {
			return bsr.copy();
		}
		else {
			return super.copy();
		}
	}


	public void cancel () {
		cancellableObject.cancel();
	}

	protected IServerRequest create(int requestType, URI uri) {
		return new ServerRequest(requestType, uri);
	}

}
