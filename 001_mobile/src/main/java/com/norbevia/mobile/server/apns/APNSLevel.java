package com.norbevia.mobile.server.apns;

/**
 * How much an iOS push notification tells: the report name, a generic text, or nothing at all.
 */
public enum APNSLevel
{
	NONE,
	GENERIC,
	NAME;

	/**
	 * Parses the ApplePushNotification.Level setting ("Generic" or "Name", trimmed, any case);
	 * any other value, null included, is NONE.
	 */
	public static APNSLevel parse( String level )
	{
		// Example: " name " gives NAME, and "Full" gives NONE.
		if( level != null )
		{
			String trimmedLevel = level.trim();
			if( trimmedLevel.equalsIgnoreCase( "Generic" ) )
				return GENERIC;
			if( trimmedLevel.equalsIgnoreCase( "Name" ) )
				return NAME;
		}
		return NONE;
	}
}
