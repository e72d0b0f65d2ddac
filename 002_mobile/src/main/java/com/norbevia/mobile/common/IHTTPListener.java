/*
 * Declares callbacks for an HTTP status, each header and failures; httpStatus returns an ONSTATUS_
 * value.
 */
package com.norbevia.mobile.common;

public interface IHTTPListener
{
	static final public int ONSTATUS_STOP = 0;
	static final public int ONSTATUS_CONTINUE = 1;
	static final public int ONSTATUS_DEFAULT = 2;

	public int httpStatus(int status);
	public void onHeader(String key, String value);
	public void onException(Exception e);
}
