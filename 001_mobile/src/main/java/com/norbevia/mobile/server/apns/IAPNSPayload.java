package com.norbevia.mobile.server.apns;

import java.util.HashMap;

/**
 * APNS Payload Interface
 * 
 * IAPNSPayload contains methods for filling and getting the APNS payload.
 * It also has methods for retrieving the payload as JSON or as bytes
 * that can be sent to APNS when pushing notifications.
 * 
 *
 */
public interface IAPNSPayload
{
	/**
	 * Set the Alert text in the notification payload
	 * 
	 * @param text		The text of the notification
	 */
	void setAlert( String text );
	
	/**
	 * Set the Alert text in the notification Payload with corresponding localization keys and arguments
	 * 
	 * @param locKey	The alert text format localization key
	 * @param locArgs	The arguments to use to substitute parameters in the alert text
	 */
	void setLocalizedAlert( String locKey, String[] locArgs );
	
	/**
	 * Get the localized arguments from the Payload
	 * 
	 * @return			String array of localization arguments
	 */
	String[] getLocalizedAlert();
	
	/** 
	 * Get the localization key for the alert text
	 * 
	 * @return			String containing the alert text localization key
	 */
	String getAlertLocKey();
	
	/**
	 * Set the Badge number in the notification payload
	 * 
	 * @param badgeNumber	Integer to set the badge to
	 */
	void setBadge( int badgeNumber );
	
	/**
	 * Get the badge number in the payload
	 * 
	 * @return			Integer the badge is set to
	 */
	int getBadge(); 
	
	/**
	 * Set the Notification sound
	 * 
	 * @param soundFileName		The file name of the sound to play as part of the notification 
	 */
	void setSound( String soundFileName );
	
	/**
	 * Get the sound file name set in the Payload
	 * 
	 * @return			String containing the sound filename
	 */
	String getSound();
	
	/**
	 * Add custom values to the notification. This is useful for submitting more information to the application when launched with the notification
	 * 
	 * @param keyName	Name used to retrieve the custom value info
	 * @param customVal	Object containing the custom payload info
	 */
	void addCustom( String keyName, Object customVal );
	
	/**
	 * Get the HashMap of custom notification values
	 * 
	 * @return			HashMap with String keys and Objects with the payload custom data
	 */
	HashMap<String, Object> getCustom();
	
	/**
	 * Retrieve the JSON format of the payload
	 * 
	 * @return			JSON string containing the payload
	 */
	String toJSONString();
	
	/**
	 * Return the payload as a byte array
	 * 
	 * @return			Byte array that can be sent to APNS
	 */
	byte[] toBytes();
	
	/**
	 * Determine if the payload is larger than the current max payload size permitted by APNS  
	 * 
	 * @return			TRUE if the payload is larger, FALSE otherwise
	 */
	boolean hasExceededMaxPayloadSize();
	
	/**
	 * Auto truncation of alert text so that it does not exceed the max payload size for APNS
	 */
	void autoTruncateText();
}
