/*
 * Reports SERVER_MISSING_CREDENTIAL for an array of form elements. Their names go in as message
 * parameters and also, comma-joined, as the details. The elements themselves are kept so callers
 * can read them back.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.html.HTFormElement;

public class CMExceptionMissingCredentials extends CMException {

	private static final long serialVersionUID = -8549090908718605515L;
	
	private HTFormElement[] missingCredentials;
	
	private static String[] makeParams(HTFormElement[] missingCredentials) {
		String[] params = new String[missingCredentials.length];
		for (int i = 0; i < missingCredentials.length; ++i) {
			params[i] = missingCredentials[i].getName();
		}
		return params;
	}
	
	private static String join(HTFormElement[] list) {
		StringBuffer sb = new StringBuffer();
		String sep = "";
		for (int i = 0; i < list.length; ++i) {
			sb.append(sep);
			sb.append(list[i].getName());
			sep = ", ";
		}
		return sb.toString();
	}

	public CMExceptionMissingCredentials(HTFormElement[] missingCredentials) {
		// For elements named user and pass, the message is "user, pass (code 1142 params 'user',
		// 'pass')". A null array fails in makeParams before the superclass constructor runs.
		super(CMErrors.SERVER_MISSING_CREDENTIAL, makeParams(missingCredentials), join(missingCredentials));
		this.missingCredentials = missingCredentials;
	}
	
	public HTFormElement[] getMissingCredentials() {
		return missingCredentials;
	}

}
