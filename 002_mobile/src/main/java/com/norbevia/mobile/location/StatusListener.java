/*
 * Defines one callback, setStatus, that receives a status message as text.
 */
package com.norbevia.mobile.location;

public interface StatusListener {
	
	public void setStatus(String status);

}
