/*
 * Wraps an executed HttpClient method as an IServerResponse. The constructor reads the response
 * headers once, keeping Content-Type, Content-Length and every Set-Cookie value in header order,
 * while later header lookups go back to the method. The body is read only when first needed,
 * through a buffered, marked stream, so responseBodyContains can peek at its start and
 * getInputStream can still return it from the first byte.
 */
package com.norbevia.mobile.request.se;

import com.norbevia.mobile.common.ByteArrayHelper;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.request.IServerResponse;
import com.norbevia.mobile.standardedition.HttpClientInputStream;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;

public class ServerResponse extends IServerResponse {

	private final HttpMethod m;
	private final String[] cookies;
	private int contentLength = -1;
	private String contentType;
	private InputStream responseInputStream = null;
	private int peekLength;
	
	public ServerResponse(HttpMethod m) throws CMException {
		this.m = m;
		ArrayList setCookies = new ArrayList();
		Header[] h = m.getResponseHeaders();
		for (int i = 0; i < h.length; i++) {
			String headerName = h[i].getName();
			if (headerName.equalsIgnoreCase("content-type")) {
				// If Content-Type appears more than once, the last value wins.
				contentType = h[i].getValue();
			}
			else if (headerName.equalsIgnoreCase("set-cookie")) {
				setCookies.add(h[i].getValue());
			}
			else if (headerName.equalsIgnoreCase("content-length")) {
				try {
					// An unparseable value leaves -1, which the peek logic treats as an unknown
					// length.
					contentLength = Integer.parseInt(h[i].getValue());
				} catch (NumberFormatException e) {
				}
			}
		}
		cookies = new String[setCookies.size()];
		setCookies.toArray(cookies);
		super.findAndStoreCAMCookie(cookies);
	}

	public String getHeader(String header) {
		Header h = m.getResponseHeader(header);
		return (h == null) ? null : h.getValue();
	}

	public String getAuthenticationDomain() {
		return null;
	}

	public String getContentType() throws CMException {
		return contentType;
	}

	public String[] getCookies() {
		return cookies;
	}

	public boolean responseBodyContains(String target) throws CMException {
		try {
			_ensureInputStreamIsPopulatedAndReset();
			byte[] peek = new byte[peekLength];
			// Searches only the first peekLength bytes, with target encoded in the default
			// charset.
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

	public int getResponseCode() throws CMException {
		try {
			return m.getStatusCode();
		}
		catch (Exception ex) {
			throw new CMException(1102, ex);
		}
	}

	public int getContentLength() throws CMException {
		return contentLength;
	}

	public void close() throws CMException {
		try{
			if (m != null)
			{
				// Releases the connection first, then closes the body stream if it was ever
				// opened; any failure becomes CMException 1102.
				m.releaseConnection();
			}
			if (responseInputStream != null)
			{
				responseInputStream.close();
			}
		}
		catch (Exception e) {
			throw new CMException(1102, e);
		}
	}

	private void _ensureInputStreamIsPopulatedAndReset() throws Exception
	{
		// The first call sets the peek window to the smaller of Content-Length and the constant,
		// or to the constant when the length is unknown, then marks the start; later calls reset
		// to that mark.
		if (responseInputStream == null) {
			if (contentLength == -1) {
				peekLength = IServerResponse.NUMBER_OF_BYTES_TO_PEEK_IN_RESPONSE;
			}
			else {
				peekLength = Math.min(contentLength, IServerResponse.NUMBER_OF_BYTES_TO_PEEK_IN_RESPONSE);
			}
			// The buffer is at least 1 byte because BufferedInputStream rejects a size of 0, which
			// a Content-Length of 0 would give.
			responseInputStream = new BufferedInputStream(new HttpClientInputStream(m), Math.max(peekLength, 1));
			responseInputStream.mark(peekLength);
		}
		else {
			responseInputStream.reset();
		}		
	}
}
