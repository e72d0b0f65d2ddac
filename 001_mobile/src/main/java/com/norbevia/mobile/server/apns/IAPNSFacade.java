package com.norbevia.mobile.server.apns;

import com.norbevia.mobile.common.CMException;

/**
 * APNS Facade Interface
 * 
 * IAPNSFacade hides the connection to the push notification server:
 * a payload goes to one device in one call.
 * 
 *
 */
public interface IAPNSFacade
{
	/**
	 * Send the payload as a notification to one device
	 * 
	 * @param deviceToken	The device token (push ID) of the device, in hexadecimal
	 * @param payload		The notification payload
	 * @throws CMException	Thrown when the notification cannot be sent
	 */
	void sendToDevice( String deviceToken, IAPNSPayload payload ) throws CMException;
}
