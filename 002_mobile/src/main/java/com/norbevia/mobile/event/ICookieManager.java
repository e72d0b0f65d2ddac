package com.norbevia.mobile.event;

import com.norbevia.mobile.common.CMException;

/**
 * ICookieManager handles the storage and retrieval of cookies that are received
 * and sent to the server.
 */
public interface ICookieManager {
	/**
	 * Stores a cookie
	 * @param name The name of the cookie
	 * @param value The value of the cookie
	 */
	void setCookie(String name, String value) throws CMException;

	/**
	 * Retrieves all cookies in a format ready to be used in a "Cookies" header. If no
	 * cookies are found in this cookie manager, return null.
	 * @return The cookie header value that must be used in subsequent requests
	 */
	String getCookiesHeader();

	//---------------------------------------------------------------------------------------------
	
	/**
	 * An ICookieManager implementation that doesn't do anything
	 */
	public static final ICookieManager NULL = new ICookieManager() {
		// Null tells callers there is no cookie header to send.
		public String getCookiesHeader() {
			return null;
		}

		// Cookies are dropped, so getCookiesHeader always stays null.
		public void setCookie(String name, String value) {}
	};
}
