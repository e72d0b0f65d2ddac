/*
 * Wraps an HttpURLConnection whose request has been sent as an IServerResponse: the constructor
 * walks the response headers once, collecting Set-Cookie values and Content-Length, and the body
 * is opened only when first needed. A buffered, marked stream over the body lets
 * responseBodyContains peek at the first bytes and getInputStream then hand out the same stream
 * rewound to its start.
 */
package com.norbevia.mobile.request.se;

import com.norbevia.mobile.common.ByteArrayHelper;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.request.IServerResponse;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class BasicServerResponse extends IServerResponse {

	private final HttpURLConnection connection;
	private final String[] cookies;
	private int contentLength = -1;
	private InputStream responseInputStream = null;
	private int peekLength;
	
	public BasicServerResponse(HttpURLConnection connection) throws CMException {
		this.connection = connection;
		ArrayList setCookies = new ArrayList();
		// Starts at index 1 because index 0 is the status line, whose key is null and would end
		// the loop at once; reading header keys also makes the connection complete the exchange if
		// it has not yet.
		for (int i = 1; ; ++i) {
			String headerName = connection.getHeaderFieldKey(i);
			if (headerName == null) {
				break;
			}
			if (headerName.equalsIgnoreCase("set-cookie")) {
				setCookies.add(connection.getHeaderField(i));
			}
			else if (headerName.equalsIgnoreCase("content-length")) {
				try {
					// A value that is not a number leaves contentLength at -1, meaning unknown.
					contentLength = Integer.parseInt(connection.getHeaderField(i));
				} catch (NumberFormatException e) {
				}
			}
		}
		cookies = new String[setCookies.size()];
		setCookies.toArray(cookies);
		super.findAndStoreCAMCookie(cookies);
	}

	public String getHeader(String header) {
		return connection.getHeaderField(header);
	}

	public String getAuthenticationDomain() {
		return null;
	}

	public String getContentType() throws CMException {
		return connection.getContentType();
	}

	public String[] getCookies() {
		return cookies;
	}

	public boolean responseBodyContains(String target) throws CMException {
		try {
			_ensureInputStreamIsPopulatedAndReset();
			// Only the first peekLength bytes are searched, with target encoded in the default
			// charset; a match further into the body returns false.
			byte[] peek = new byte[peekLength];
			responseInputStream.read(peek, 0, peekLength);
			return ByteArrayHelper.indexOf(peek, target.getBytes()) != -1;
		} catch (Exception ex) {
			throw new CMException(1102, ex);
		}
	}
	
	public InputStream getInputStream() throws CMException {
		try {
			_ensureInputStreamIsPopulatedAndReset();
			return responseInputStream;
		} catch (Exception ex) {
			throw new CMException(1102, ex);
		}
	}

	/**
	 * Return the response code of this response.
	 */
	public int getResponseCode() throws CMException {
		try {
			return connection.getResponseCode();
		}
		catch (Exception ex) {
			throw new CMException(1102, ex);
		}
	}

	public int getContentLength() throws CMException {
		return contentLength;
	}

	public void close() {
		if (connection != null) {
			connection.disconnect();
		}
	}
	
	private void _ensureInputStreamIsPopulatedAndReset() throws Exception
	{
		// On the first call the stream is built and marked; every later call rewinds to that mark,
		// which holds only while no more than peekLength bytes have been read since.
		if (responseInputStream == null) {
			if (contentLength == -1) {
				peekLength = IServerResponse.NUMBER_OF_BYTES_TO_PEEK_IN_RESPONSE;
			}
			else {
				// With a Content-Length of 40 below the peek constant, peekLength is 40; an
				// unknown length uses the constant.
				peekLength = Math.min(contentLength, IServerResponse.NUMBER_OF_BYTES_TO_PEEK_IN_RESPONSE);
			}
			// The error stream is non-null for error status replies, so their bodies are read too;
			// otherwise the normal stream is used.
			InputStream body = connection.getErrorStream();
			if (body == null) {
				body = connection.getInputStream();
			}
			// The buffer size is at least 1 because BufferedInputStream rejects a size of 0, which
			// peekLength reaches when Content-Length is 0.
			responseInputStream = new BufferedInputStream(body, Math.max(peekLength, 1));
			responseInputStream.mark(peekLength);
		}
		else {
			responseInputStream.reset();
		}		
	}
}
