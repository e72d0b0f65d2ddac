/*
 * Sends a form request over java.net.HttpURLConnection: the constructors open the connection from
 * a URL, execute applies the header and argument maps inherited from IServerRequest to it, and the
 * same connection then backs the BasicServerResponse that reads the reply. The connection is
 * created once per object and never replaced, so another attempt needs a new instance, which copy
 * builds. ServerRequest uses this class as its fallback for NTLM challenges, and cancel
 * disconnects the current connection.
 */
package com.norbevia.mobile.request.se;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.ILogger;
import com.norbevia.mobile.request.IServerRequest;
import com.norbevia.mobile.request.IServerResponse;
import com.norbevia.mobile.request.URI;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;

import org.apache.axis.encoding.Base64;

public class BasicServerRequest extends IServerRequest {

	private final static Class CLASS = ServerRequest.class;

	/**
	 * Volatile so that cancel, called from another thread, sees the connection set during
	 * construction.
	 */
	private volatile HttpURLConnection connection;

	public BasicServerRequest(String url) throws CMException {
		// The base is given request type 0 and no URI; the target lives only in the connection.
		super(0, null);
		try {
			commonConstruct(new URL(url));
		}
		catch (Exception ex) {
			// Any failure, including a malformed URL string, surfaces as CMException 1102 wrapping
			// the cause.
			throw new CMException(1102, ex);
		}
	}

	public BasicServerRequest(URL url) throws CMException {
		super(0, null);
		try {
			commonConstruct(url);
		}
		catch (Exception ex) {
			throw new CMException(1102, ex);
		}
	}

    private void commonConstruct(URL url) throws IOException {
		connection = (HttpURLConnection) url.openConnection();
    }

    public boolean equals (Object o) {
        if (o instanceof BasicServerRequest) {
            BasicServerRequest rhs = (BasicServerRequest)o;
            // Equality rests only on the argument maps, not on the URL or headers.
            return contents.equals(rhs.contents);
        }
        return false;
    }

	public IServerResponse execute(VMOptions options, ILogger logger) throws CMException {
		try {
			// Output is enabled only when there are arguments to send.
			if (contents.size() > 0) {
				// setDoOutput must come before getOutputStream, which otherwise throws a
				// ProtocolException.
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",   "application/x-www-form-urlencoded" );
			}
			else {
				connection.setRequestMethod("GET");
			}
			// Headers are applied before any stream is requested, since request properties can no
			// longer be set once the connection is open.
			for (Enumeration keyEnum = headers.keys(); keyEnum.hasMoreElements(); ) {
				String key = (String) keyEnum.nextElement();
				connection.setRequestProperty(key, (String) headers.get(key));
			}
			// With no arguments the loop writes into a discarded in-memory buffer, so the same
			// code serves GET without touching the connection's output stream.
			OutputStream os = contents.size() > 0 ? connection.getOutputStream() : new ByteArrayOutputStream();
			try {
				boolean first = true;
				// Writes pairs joined by '&' in UTF-8 as they stand, with no URL-encoding here;
				// for arguments a=1 and b=2 the body is a=1&b=2 or b=2&a=1, following the map's
				// enumeration order.
				for (Enumeration keyEnum = contents.keys(); keyEnum.hasMoreElements(); ) {
					String key   = (String) keyEnum.nextElement();
					String value = (String) contents.get(key);
					if (first) {
						first = false;
					}
					else {
						os.write('&');
					}
					os.write(key.getBytes("UTF-8"));
					os.write('=');
					os.write(value.getBytes("UTF-8"));
				}
			}
			finally {
				os.close();
			}
			// After a POST, getOutputStream has already opened the connection and this call is
			// ignored; for a GET it opens it.
			connection.connect();
			return new BasicServerResponse(connection);
		}
		catch (Exception ex) {
			VM.log (CLASS, 3, ex);
			throw new CMException(1102, ex);
		}
	}

	public IServerRequest copy () throws CMException {
		// Flags 3 includes bit 2, so the copy carries the arguments.
		return copy(com.norbevia.mobile.request.URI.parseURI(connection.getURL().toExternalForm(), false), 3);
	}

	/**
	 * Builds a new request from the URI's string and copies each argument only when bit 2 of flags
	 * is set; no other bit is read here and headers are not copied.
	 */
	public IServerRequest copy (com.norbevia.mobile.request.URI uri, int flags) throws CMException {
		BasicServerRequest copy = new BasicServerRequest(uri.toString());
		if ((flags & 2) != 0) {
			for (Enumeration keyEnum = contents.keys(); keyEnum.hasMoreElements(); ) {
				String key   = (String) keyEnum.nextElement();
				String value = (String) contents.get(key);
				copy.contents.put(key, value);
			}
		}
		return copy;
	}

	/**
	 * Encodes the credentials with Base64, taking their bytes in the platform default charset, and
	 * sets the Authorization header; it has to run before execute, since headers cannot be added
	 * once the connection is open. An IOException is logged and leaves the header unset.
	 */
	public void setHttpBasicAuthentication(String credentials) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] bytes = credentials.getBytes();
		try {
			Base64.encode(bytes, 0, bytes.length, bos);
			bos.close();
			String headerValue = "Basic " + bos.toString();
			connection.setRequestProperty("Authorization", headerValue);
			VM.log(CLASS, 0, "sending credentials");
		}
		catch (IOException ex) {
			VM.log(CLASS, 3, "failed to set credentials", ex);
		}
	}

	public void cancel () {
		// Reads the volatile field once so the null check and disconnect act on the same
		// reference.
		HttpURLConnection uc = connection;
		if (uc != null) {
			uc.disconnect();
		}
	}


	protected IServerRequest create(int requestType, com.norbevia.mobile.request.URI uri) throws CMException {
		return new BasicServerRequest("");
	}

}
