/*
 * Declares prompts for a server URL and for login form fields; promptCredentials takes a
 * DISPLAY_OPTION_ value and returns a RESULT_ value.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.html.HTFormElement;

public interface ICredentialPrompter {
	
	public static final int DISPLAY_OPTION_DEFAULT = 0;
	public static final int DISPLAY_OPTION_OFFER_ANONYMOUS = 1;

	public static final int RESULT_OK = 0;
	public static final int RESULT_CANCELLED = 1;
	public static final int RESULT_WANTS_ANONYMOUS = 2;


	// prompt for server URL
	//
	public String promptServerUrl(String srvUrl, Exception exception) throws CMException;

	// prompt and fill 
	// returns one of RESULT_ constants
	//
	public int promptCredentials(String srvUrl, HTFormElement[] formElements, int displayOption) throws CMException;

}
