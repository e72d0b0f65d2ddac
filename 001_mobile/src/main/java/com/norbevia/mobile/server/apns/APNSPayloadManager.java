package com.norbevia.mobile.server.apns;

/**
 * Payload manager for event notifications: the changed value becomes the alert text, cut to the
 * payload size limit.
 *
 */
public class APNSPayloadManager implements IAPNSPayloadManager
{
	@Override
	public void sendPayloadToEventNotifications( IAPNSPayload payload, String value )
	{
		payload.setAlert( value );
		// A payload within 256 bytes is left untouched; truncation runs only when it is over.
		if( payload.hasExceededMaxPayloadSize() )
			payload.autoTruncateText();
	}
}
