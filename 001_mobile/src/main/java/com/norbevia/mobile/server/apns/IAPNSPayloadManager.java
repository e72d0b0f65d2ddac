package com.norbevia.mobile.server.apns;

/**
 * APNS Payload Manager Interface
 * 
 * IAPNSPayloadManager declares methods for modifying an APNSPayload.
 * It is used to implement different service specific methods for truncating
 * and adjusting the notification payload size.
 * 
 *
 */
public interface IAPNSPayloadManager
{
	/**
	 * The EventNotification has alerted the payload manager to values that have changed
	 * 
	 * @param payload		Payload to modify
	 * @param value			Event Notification change string
	 */
	void sendPayloadToEventNotifications( IAPNSPayload payload, String value );
}
