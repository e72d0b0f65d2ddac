package com.norbevia.mobile.event;

import com.norbevia.mobile.common.CMIntSet;
import com.norbevia.mobile.configuration.IConfiguration;

/**
 * IServerResponseListener is a listener that is notified whenever a response is
 * received from the server. 
 */
public interface IServerResponseListener {
	/**
	 * Called when the server sets the nextCall property to some new value
	 * @param nextCall The new nextCall value, in seconds.
	 */
	public void setNextCall(int nextCall);

	/**
	 * Called when the server returns a list of items in the S2Inbox.
	 * @param s2Inbox s2Inbox is an entire list of items present in the server's Inbox.
	 */
	public void setS2Inbox(CMIntSet s2Inbox);

	/**
	 * Called whenever the server returns a new version of the settings.
	 * @param aConfig The new Settings object retrieved from the server.
	 */
	public void setSettings(IConfiguration aConfig);

	//---------------------------------------------------------------------------------------------

	/**
	 * An IServerResponseListener NULL implementation
	 */
	public static final IServerResponseListener NULL = new IServerResponseListener() {
		// Every callback is ignored, so a caller needing no server updates can pass this in place
		// of null.
		public void setSettings(final IConfiguration aConfig) {}
		public void setS2Inbox(final CMIntSet aS2Inbox) {}
		// The value is in seconds but is dropped here.
		public void setNextCall(final int aNextCall) {}
	};
}
