package com.norbevia.mobile.server.apns;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * APNS Payload
 * 
 * The JSON payload of an iOS push notification:
 * {"aps":{"alert":...,"badge":N,"sound":...}, custom keys...}, sent as UTF-8.
 * The alert is either a text or a localization key with arguments; setting one replaces the other.
 * 
 *
 */
public class APNSPayload implements IAPNSPayload
{
	/**
	 * Largest payload, in bytes, that the push notification server accepts on the binary socket
	 * interface.
	 */
	public static final int MAX_PAYLOAD_SIZE = 256;

	/**
	 * Message types of the custom "mt" key, telling the client what the notification announces.
	 */
	public enum ApnsMessageType
	{
		// New sync content of sync strategy "2" is waiting on the server.
		S2_SYNC( 2 );

		private final int value;

		ApnsMessageType( int value )
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	private String alert;
	private String alertLocKey;
	private String[] alertLocArgs;
	private Integer badge;
	private String sound;
	/**
	 * A HashMap, so custom keys appear in the JSON in no set order.
	 */
	private final HashMap<String, Object> custom = new HashMap<String, Object>();

	public APNSPayload()
	{
	}

	@Override
	public void setAlert( String text )
	{
		alert = text;
		alertLocKey = null;
		alertLocArgs = null;
	}

	@Override
	public void setLocalizedAlert( String locKey, String[] locArgs )
	{
		alert = null;
		alertLocKey = locKey;
		// Copied, so later changes to the caller's array do not reach the payload. Truncation
		// edits this copy.
		alertLocArgs = locArgs == null ? null : locArgs.clone();
	}

	@Override
	public String[] getLocalizedAlert()
	{
		return alertLocArgs;
	}

	@Override
	public String getAlertLocKey()
	{
		return alertLocKey;
	}

	@Override
	public void setBadge( int badgeNumber )
	{
		badge = Integer.valueOf( badgeNumber );
	}

	@Override
	public int getBadge()
	{
		// 0 when never set, although toJSONString then leaves the badge out.
		return badge == null ? 0 : badge.intValue();
	}

	@Override
	public void setSound( String soundFileName )
	{
		sound = soundFileName;
	}

	@Override
	public String getSound()
	{
		return sound;
	}

	@Override
	public void addCustom( String keyName, Object customVal )
	{
		custom.put( keyName, customVal );
	}

	@Override
	public HashMap<String, Object> getCustom()
	{
		return custom;
	}

	@Override
	public String toJSONString()
	{
		JSONObject aps = new JSONObject();
		// Plain text wins; the localization key is used only when there is no text.
		if( alert != null )
		{
			aps.put( "alert", alert );
		}
		else if( alertLocKey != null )
		{
			JSONObject localizedAlert = new JSONObject();
			localizedAlert.put( "loc-key", alertLocKey );
			if( alertLocArgs != null )
			{
				JSONArray args = new JSONArray();
				for( String arg : alertLocArgs )
					args.add( arg );
				localizedAlert.put( "loc-args", args );
			}
			aps.put( "alert", localizedAlert );
		}
		if( badge != null )
			aps.put( "badge", badge );
		if( sound != null )
			aps.put( "sound", sound );

		JSONObject payload = new JSONObject();
		payload.put( "aps", aps );
		// Custom keys are put after "aps", so a custom key of the same name replaces it.
		for( Map.Entry<String, Object> entry : custom.entrySet() )
			payload.put( entry.getKey(), entry.getValue() );
		return payload.toString();
	}

	@Override
	public byte[] toBytes()
	{
		return toJSONString().getBytes( StandardCharsets.UTF_8 );
	}

	@Override
	public boolean hasExceededMaxPayloadSize()
	{
		// Counts UTF-8 bytes of the whole JSON, escapes included; "é" counts as 2 bytes.
		return toBytes().length > MAX_PAYLOAD_SIZE;
	}

	/**
	 * Cuts the alert text, or else the localization arguments longest first, to the longest
	 * beginning that lets the payload fit, until it fits or no alert text is left. Badge, sound,
	 * key and custom values are never changed.
	 */
	@Override
	public void autoTruncateText()
	{
		// A single search pass. If even an empty text does not fit, the alert is left as "" and
		// stays in the payload.
		if( alert != null )
		{
			alert = longestFittingPrefix( alert, prefix -> alert = prefix );
			return;
		}
		// Each pass cuts the longest non-empty argument. An argument that cannot fit becomes ""
		// and the next longest is tried. The loop stops once the payload fits or every argument is
		// empty or null.
		while( hasExceededMaxPayloadSize() )
		{
			int longest = -1;
			for( int i = 0; alertLocArgs != null && i < alertLocArgs.length; i++ )
			{
				if( alertLocArgs[i] != null && alertLocArgs[i].length() > 0
						&& ( longest == -1 || alertLocArgs[i].length() > alertLocArgs[longest].length() ) )
					longest = i;
			}
			if( longest == -1 )
				return;
			final int index = longest;
			alertLocArgs[index] = longestFittingPrefix( alertLocArgs[index], prefix -> alertLocArgs[index] = prefix );
		}
	}

	/**
	 * Binary search for the longest beginning of the text that, put in place by the setter, keeps
	 * the payload within the limit; the empty text when none does. The payload only grows with the
	 * text, so the search is sound.
	 */
	private String longestFittingPrefix( String text, Consumer<String> setter )
	{
		// The setter leaves the field holding the last prefix tried, so the caller must store the
		// returned value.
		int low = 0;
		int high = text.length();
		while( low < high )
		{
			// Rounds up so middle is always above low and the loop ends. Example: low 3, high 4
			// gives middle 4.
			int middle = ( low + high + 1 ) / 2;
			setter.accept( prefix( text, middle ) );
			if( hasExceededMaxPayloadSize() )
				high = middle - 1;
			else
				low = middle;
		}
		return prefix( text, low );
	}

	// The first length characters, one fewer where the cut would split a surrogate pair.
	private static String prefix( String text, int length )
	{
		// Example: a 5-character cut ending in a high surrogate keeps 4 characters.
		if( length > 0 && length < text.length() && Character.isHighSurrogate( text.charAt( length - 1 ) ) )
			length--;
		return text.substring( 0, length );
	}
}
