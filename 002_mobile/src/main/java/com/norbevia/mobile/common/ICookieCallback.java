/*
 * Declares one callback that receives a table of cookies.
 */
package com.norbevia.mobile.common;

import java.util.Hashtable;

public interface ICookieCallback
{
	public void updateCookies(Hashtable cookies);
}
