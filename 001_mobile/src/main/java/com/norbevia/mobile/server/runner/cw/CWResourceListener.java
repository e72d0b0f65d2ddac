package com.norbevia.mobile.server.runner.cw;

import com.norbevia.mobile.common.IHTTPListener;

/**
 * This is an HTTP listener that just listens for the last modified
 */
public class CWResourceListener implements IHTTPListener {

	private String lastModified = null;

	public CWResourceListener() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.common.IHTTPListener#httpStatus(int)
	 */
	public int httpStatus(int status) {
		// Every status is reported as 200 whatever the server sent, so callers never see a failure
		// status from this listener.
		return 200;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.common.IHTTPListener#onHeader(java.lang.String, java.lang.String)
	 */
	public void onHeader(String name, String res) {
		// keep only the first last-modified header
		if (lastModified == null && name.toLowerCase().equals("last-modified")) {
			lastModified = res;
		}
	}

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.common.IHTTPListener#onException(java.lang.Exception)
	 */
	public void onException(Exception e) {
		// do nothing
	}

	/**
	 * Null if no Last-Modified header arrived.
	 */
	public String lastModified() {
		return lastModified;
	}

}
