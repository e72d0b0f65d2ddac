package com.norbevia.mobile.vm;

import com.norbevia.mobile.client.IOptionsListener;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.CMMRUCache;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.ICMCache;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.event.IEvent;
import com.norbevia.mobile.event.IEventListener;
import com.norbevia.mobile.event.IEventManager;
import com.norbevia.mobile.model.data.About;
import com.norbevia.mobile.request.URI;
import com.norbevia.mobile.xml.XML;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Represents the mutable options that make up the state of the application
 */
public class VMOptions implements IVMSerializable, IEventListener
{
	public static final String CAM_NAMESPACE = "CAMNamespace";
	public static final String CAM_USERNAME = "CAMUsername";
	public static final String CAM_PASSWORD = "CAMPassword";
	
	public static final String CREDENTIAL_DOMAIN = "d";
	public static final String CREDENTIAL_USERNAME = "u";
	public static final String CREDENTIAL_PASSWORD = "p";
	
	public static final String SIGNATURE_HTTP_BASIC = "HTTP-BASIC";
	public static final String SIGNATURE_HTTP_NTLM = "HTTP-NTLM";
	
	public static final int KEEP_FOREVER = 0;

	public static final int AUTH_STATE_NOT_AUTHENTICATED = 0; // not authenticated
	public static final int AUTH_STATE_ANONYMOUS = 1; // anonymous was selected
	public static final int AUTH_STATE_AUTHENTICATED = 2; // authenticated to a namespace
	public static final int AUTH_STATE_DEMO = 3; // "demo" mode

	public static final String REPORT_URL_PREFIX = "?b_action=xts.run&m=portal/launch.xts&ui.tool=NorbeviaViewer&ui.action=run&ui.object=";

	public static String SERIALIZED_NAME = "IBM Norbevia Mobile.opt";
	
	public static final int LOCATION_USE_NEVER = 0;
	public static final int LOCATION_ASK = 1;
	public static final int LOCATION_USE_ALWAYS = 2;
	
	// GPS Always On
	public static final int GPS_ALWAYS_ON_NEVER = 0;
	public static final int GPS_ALWAYS_ON_ASK = 1;
	public static final int GPS_ALWAYS_ON_ALWAYS = 2;
	
	// cache encryption
	public static final int CACHE_ENCRYPTION_UNENCRYPTED = 0;
	public static final int CACHE_ENCRYPTION_ENCRYPTED = 1;
	
	private static Class CLASS = VMOptions.class;
	// serialization config

	private static final int CURRENT_VERSION = 29;

	// placeholder values for fields that are still written but no longer used
	
	public static final int ZERO_INT = 0;
	public static final long ZERO_LONG = 0L;
	
	
	private final ISerializer serializer;
	private final IResourceManager resourceManager; // may be null for unittests

	private Hashtable cookies = new Hashtable(); // cookies sent in the Cookie request header
	// represents the URLs that have been used in the past.  Useful for populating session editbox drop downs, etc
	private ICMCache urlCache = new CMMRUCache(5); // convenient structure for simple MRU list of URLs that we should keep
	private long timeOffset = 0;

	// font size in points
	private int fontSize;

	// zoom levels
	private int pageInitialZoom;
	private int textInitialZoom;
	private int imageInitialZoom;

	// save for how long?
	private int keep;

	// force this locale
	private String forceLocale;

	// minimum log severity
	private int minSeverity = 3;

	// URL & session stuff
	private String serverUrl; // could be incorrect
	private URI effectiveServerUrl = null; // will be null until serverUrl is checked and its correctness confirmed

	// stuff that we keep sending to the email dialog
	private String emailSubject;
	private String emailMessage;
	private String httpLogAddress;

	// sort order of the inbox
	private XML.RenderComparator sortOrder = XML.RenderComparator.DATE_DESCENDING;
	private String preferredSyncMethod;
	private About about;
	
	private IOptionsListener optionsListener;
	
	private boolean demo = false;
	private String demoInboxName = null;
	private boolean enableHotGPS=false;
	
	/* 
	 * remembers how we should find out about location 
	 * default value is LOCATION_ASK so that new users must explicitly choose
	 * either to never, or always share location information
	 */	
	private int useLocation = LOCATION_ASK;
	
	/*
	 * Remembers if/how the user has configured GPS hardware to always be on
	 * default value is GPS_ALWAYS_ON_ASK so that new users must explicitly choose here 
	 * as well
	 */	
	private int gpsAlwaysOn = GPS_ALWAYS_ON_ASK;
	
	private int blackBerryMaxMessageSizeBytes; // in bytes, Blackberry devices only
	private String platformID;
	
	private int cacheEncryption = CACHE_ENCRYPTION_UNENCRYPTED;
	private final AuthenticationState authState;
	
	/**
	 * constructor
	 * @param eventManager to register with for events
	 * @param resourceManager used for demo mode; may be null for unit tests
	 * @param serializer how we load and save
	 * @param defaultSyncMethod initial preferred sync method
	 */	
	public VMOptions(IEventManager eventManager, IResourceManager resourceManager, ISerializer serializer, String defaultSyncMethod)
	{
		if (eventManager == null || serializer == null)
			throw new IllegalArgumentException("eventManager, serializer, name can't be null");
		
		this.serializer = serializer;
		this.resourceManager = resourceManager;
		
		// The authentication state is built before registering for events, so onEvent can always
		// use it.
		this.authState = new AuthenticationState(this, eventManager);
		
		eventManager.addEventListener(this);
		
		setMinSeverity(3);
		setEmailSubject("");
		setEmailMessage("");

		// -1 marks a font size and page zoom not yet chosen; ensureValid later raises the font
		// size to at least 1.
		setFontSize(-1);
		setPageInitialZoom(-1);
		setTextInitialZoom(100);
		setImageInitialZoom(100);

		setKeep(30);

		this.preferredSyncMethod = defaultSyncMethod;
	}
	
	public void setPlatform(String platform)
	{
		this.platformID = platform;
	}
	
	public String getPlatform()
	{
		return this.platformID;
	}
	
	/**
	 * set an options listener
	 * @param optionsListener informed when the server changes
	 */	
	public void setOptionsListener(IOptionsListener optionsListener)
	{
		this.optionsListener = optionsListener;
	}

	/**
	 * ensure we have a valid object by fixing values that we manage
	 */	
	public void ensureValid() throws CMException
	{
		// Fonts are forced to at least 1, which replaces the -1 set in the constructor; zooms are
		// capped at 300 but have no lower bound here.
		setFontSize(Math.max(1, getFontSize()));

		setPageInitialZoom(Math.min(300, getPageInitialZoom()));
		setTextInitialZoom(Math.min(300, getTextInitialZoom()));
		setImageInitialZoom(Math.min(300, getImageInitialZoom()));
	}
	
	/**
	 * return credentials for queried signature
	 * @param signature to lookup
	 * @param respectCacheDuration whether the credential cache duration should be taken into account
	 * @return found credentials
	 */	
	public Hashtable getCredentials(String signature, boolean respectCacheDuration)
	{
		return this.authState.getCredentials(signature, respectCacheDuration);
	}
	
	/**
	 * save credentials for signature
	 * @param signature signature to save under
	 * @param credentials to save
	 */	
	public void setCredentials(String signature, Hashtable credentials)
	{
		this.authState.setCredentials(signature, credentials);
	}
	
	/**
	 * build the cookies header value for sending server
	 * @return "name1=value1;name2=value2;" etc..., or null if there are no cookies
	 */	
	public String getCookiesHeader()
	{
		StringBuffer cookiesBuilder = new StringBuffer();

		Enumeration keys = cookies.keys();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			String value = (String) cookies.get(key);
			// A cookie with a null value is appended as "name=" with no trailing semicolon.
			cookiesBuilder.append(key + "=");
			if (value != null)
				cookiesBuilder.append(value + ";");
		}

		// append the cookies held by the authentication state
		cookiesBuilder.append(this.authState.getCookiesHeader());
		// Returns null rather than an empty header when neither table nor authentication state has
		// any cookies.
		return cookiesBuilder.length() == 0 ? null : cookiesBuilder.toString();
	}
	
	/**
	 * get a property of the session cookie
	 * @param property like "domain" or "path" etc...
	 * @return or null if not found
	 */	
	public String getSessionCookieProperty(String property)
	{
		return this.authState.getSessionCookieProperty(property);
	}
	
	/**
	 * set a session cookie property
	 * @param property name
	 * @param value to set
	 */	
	public void setSessionCookieProperty(String property, String value)
	{
		this.authState.setSessionCookieProperty(property, value);
	}
	
	/**
	 * store a cookie
	 * @param name string we know and love
	 * @param value if null or empty the cookie is removed
	 */	
	public void setCookie(String name, String value)
	{
		// The session cookie is held only by the authentication state and is never put into the
		// cookies table.
		if (name.equals("mob_session"))
			this.authState.setSessionCookie(value);
		else
		{
			// the passport cookie is also tracked by the authentication state
			if (name.equals("cam_passport"))
				this.authState.setPassport(value);
			
			// A quoted empty value counts as a deletion just like null or "".
			if (value == null || value.length() == 0 || value.equals("\"\""))
				cookies.remove(name);
			else
				cookies.put(name, value);
		}
	}
	
	/**
	 * clear the state that would make it unclear if we are authenticated
	 * should be called after changing server URL or logging off
	 */	
	public void clearServerState()
	{
		// Also forgets redirects, so the next request starts again from the entered server URL.
		this.authState.clear();
		cookies.clear();
		this.effectiveServerUrl = null;
	}
	
	/**
	 * get the authentication state so client can tell whether we are authenticated, anonymous or demo
	 * @return AUTH_STATE_X
	 */	
	public int getAuthenticationState()
	{
		return this.authState.getAuthenticationState();
	}
	
	/**
	 * in demo mode returns the demo inbox name, otherwise the authenticated user's name
	 * @return name of user
	 */	
	public String getUserName()
	{
		// All three user name getters return the demo inbox name while in demo mode, falling back
		// to a resource string or to a fixed name when no resource manager is present.
		if (this.demo)
		{
			if (this.demoInboxName != null)
				return this.demoInboxName;
			else if (this.resourceManager == null)
				return "inbox-user-demo"; // unit tests might not use resourceManager
			else	
				return this.resourceManager.loadString(CMIDs.INBOX_USER_DEMO);
		}
		else
			return this.authState.getUserName();
	}
	
	/**
	 * in demo mode returns the demo inbox name, otherwise the authenticated user's ID
	 * @return ID of user
	 */	
	public String getUserID()
	{
		if (this.demo)
		{
			if (this.demoInboxName != null)
				return this.demoInboxName;
			else if (this.resourceManager == null)
				return "inbox-user-demo"; // unit tests might not use resourceManager
			else	
				return this.resourceManager.loadString(CMIDs.INBOX_USER_DEMO);
		}
		else
		{
			return this.authState.getUserID();
		}
	}
	
	/**
	 * in demo mode returns the demo inbox name, otherwise the authenticated user's display name
	 * @return display name of user
	 */	

	public String getDisplayName()
	{
		if (this.demo)
		{
			if (this.demoInboxName != null)
				return this.demoInboxName;
			else if (this.resourceManager == null)
				return "inbox-user-demo"; // unit tests might not use resourceManager
			else	
				return this.resourceManager.loadString(CMIDs.INBOX_USER_DEMO);
		}
		else
		{
			return this.authState.getDisplayName();
		}
	}
		
	/**
	 * get the sync method 
	 * @return always "2"
	 */	
	public String getPreferredSyncMethod()
	{
		// The stored preferred sync method is ignored here; it is only saved, loaded and dumped.
		return "2";
	}
	
	/**
	 * set min severity level that will allow the VM to be written to a log 
	 * @param minSeverity
	 */	
	public void setMinSeverity(int minSeverity)
	{
		this.minSeverity = minSeverity;
	}
	
	/**
	 * min severity level that will allow the VM to be written to a log
	 * @return minSeverity
	 */	
	public int getMinSeverity()
	{
		return this.minSeverity;
	}
	
	/**
	 * switch demo mode on or off
	 * @param demoMode false to leave demo mode
	 * @param demoInboxName may be null; name to use for the demo user
	 */	
	public void setDemoMode(boolean demoMode, String demoInboxName)
	{
		this.authState.setDemoMode(demoMode);
		this.demo = demoMode;
		this.demoInboxName = demoInboxName;
	}
	
	/**
	 * set new server URL and optionally reset all state (including managed cookies and session) if it changed
	 * @param newServerUrl to set
	 * @param logoffIfChanged whether to clear server state when the URL changed
	 */	
	public void setServerUrl(String newServerUrl, boolean logoffIfChanged) throws CMException 
	{
		// Returning early on an unchanged URL keeps redirects already followed in
		// effectiveServerUrl and avoids a needless logoff.
		if (CMStringHelper.compareStrings(this.serverUrl, newServerUrl) == 0) // now works for nulls
		{
			VM.log(CLASS, 0, "server URL didn't change");
			return;
		}
		
		// set serverUrl if needed, as well as effective URI
		URI incoming = buildServerUrl(newServerUrl);
		// buildServerUrl returns null for null or empty input, which fails this check, so an empty
		// URL is rejected here too.
		if (!serverUrlLooksOk(incoming))
			throw new CMException(2000, this.resourceManager.loadString(CMIDs.SERVER_ENTER_URL));
			
		// The URL is stored before the listener check below, so a missing listener still leaves
		// the new URL set and state cleared.
		this.serverUrl = newServerUrl;
		this.effectiveServerUrl = incoming;
		if (this.serverUrl != null && this.serverUrl.length() != 0)
			this.urlCache.put(this.serverUrl, this.serverUrl);

		if (logoffIfChanged)
		{
			this.authState.clear();
			cookies.clear();
			if (this.optionsListener == null)
				throw new CMException(2000, "OptionsListener not set!");
			this.optionsListener.serverChanged();
			VM.log(CLASS, 0, "server URL changed; cleared all state");
		}
		else
			VM.log(CLASS, 0, "server URL changed; instructed not to clear state");
	}

	/**
	 * evaluate redirect relative to current effective server URL
	 * @param redirect to follow against the effective server URL
	 * @return copy of the effective server URL after following the redirect
	 */	
	public URI effectiveServerUrlFollowRedirect(String redirect) throws CMException
	{
		// parse out incoming string
		URI redirectUri = URI.parseURI(redirect, false);
		
		// make sure we have an effective URL
		getEffectiveServerUri();

		// follow redirect
		effectiveServerUrl.followRedirect(redirectUri);
		
		// return a copy including the query, but keep no query in the stored effective server URL
		redirectUri = effectiveServerUrl.copy();
		// The stored URL keeps no query so later redirects resolve against the path only; the
		// caller's copy keeps the query.
		effectiveServerUrl.setQuery(null);
		
		return redirectUri;
	}
	
	/**
	 * help file URL
	 * @param locale like "en"; null means "en"
	 * @return help file URL like "http://server.example:83/mobile/documentation/en/mobile_index.html"
	 */	
	public String getHelpUrl(String locale) throws CMException
	{
		URI help;	
		String prefix = "";

		if (this.effectiveServerUrl == null)
		{
			help = URI.parseURI(this.serverUrl, false);
			// Gateway URLs that end in a script name need "../" so the documentation path resolves
			// beside the script, not beneath it.
			if (this.serverUrl.indexOf("norbevia.cgi") > -1 || this.serverUrl.indexOf("cognosisapi.dll") > -1)
				prefix = "../";
		}
		else
		{
			help = this.effectiveServerUrl.copy();
			// A confirmed effective URL is resolved with "../" as well.
			prefix = "../";
		}
		
		String l = locale == null ? "en" : locale;

		// Portuguese help exists only as "pt-br".
		if (l.equals("pt"))
			l = "pt-br"; // need to redirect to this locale, help files only contain it, not pt
		
		help.followRedirect(URI.parseURI(prefix + "documentation/" + l + "/mobile_index.html", false));
		return help.toString();
	}

	
	/**
	 * build a url from specified string, complaining if it can't be parsed or its scheme is not http or https
	 * @param guess which could be incorrect
	 * @return parsed URI, or null if guess is null or empty
	 */	
	private static URI buildServerUrl(String guess) throws CMException
	{
		if (guess == null || guess.length() == 0)
			return null;
		
		URI uri = URI.parseURI(guess, false);
		
		if (uri == null)
			throw new CMException(1006, new String[] { guess });
		
		String scheme = uri.getScheme();
		// A URL that parses but uses another scheme raises its own error, separate from a parse
		// failure.
		if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https")))
			throw new CMException(1011, scheme);
		
		return uri;
	}

	/**
	 * poor man's validation
	 * @param u URL like "http://localhost:80" we check protocol and that it has a path
	 * @return true if this is acceptable URL
	 */	
	public static final boolean serverUrlLooksOk(String u)
	{
		if (u == null || u.length() == 0)
			return false;
		
		try
		{
			return serverUrlLooksOk(URI.parseURI(u, false));
		}
		catch (CMException e)
		{
			return false;
		}
	}
	
	/**
	 * poor man's validation
	 * @param uri to validate like "http://localhost:80" we check protocol and that it has a path
	 * @return true if this is acceptable URL
	 */	
	public static final boolean serverUrlLooksOk(URI uri)
	{
		if (uri == null)
			return false;
		
		String scheme = uri.getScheme();
		if (scheme == null)
			return false;
		
		if (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
			return false;
		
		String path = uri.getPath();
		if (path == null || path.length() <= 1)
			return false;
		
		return true;
	}
	
	/**
	 * check the configured server URL
	 * @return true if this is a URL that we might be able to do something useful with
	 */	
	public boolean serverUrlLooksOK()
	{
		return serverUrlLooksOk(this.serverUrl);
	}
	
	
	/**
	 * get the server URL as entered
	 * @return server URL
	 */	
	public String getServerUrl()
	{
		return this.serverUrl;
	}
	
	/**
	 * effective URL is based on the server URL, but follows redirects given by the server
	 * @return effective server URI
	 */	
	public URI getEffectiveServerUri() throws CMException
	{
		// Parsed lazily from the raw server URL without the scheme check that setServerUrl
		// applies.
		if (this.effectiveServerUrl == null)
			this.effectiveServerUrl = URI.parseURI(this.serverUrl, false);

		return this.effectiveServerUrl;
	}
	
	/** 
	 * forget re-directed paths
	 */
	public void clearEffectiveServerUrl() throws CMException
	{
		// Unlike the lazy getter, this rebuilds with the http/https check and yields null for an
		// empty server URL.
		this.effectiveServerUrl = buildServerUrl(serverUrl);
	}

	/**
	 * subject used for the email dialog
	 * @param emailSubject like "Err..."
	 */	
	public void setEmailSubject(String emailSubject)
	{
		this.emailSubject = emailSubject;
	}

	public String getEmailSubject()
	{
		return this.emailSubject;
	}

	/**
	 * message used for the email dialog
	 * @param emailMessage like "please check attached log..."
	 */	
	public void setEmailMessage(String emailMessage)
	{
		this.emailMessage = emailMessage;
	}

	public String getEmailMessage()
	{
		return this.emailMessage;
	}

	/**
	 * set font size
	 * @param fontSize like 14
	 */	
	public void setFontSize(int fontSize)
	{
		this.fontSize = fontSize;
	}

	public int getFontSize()
	{
		return this.fontSize;
	}
	
	/**
	 * pages zoom
	 * @param zoom like 100 for 100%, 75 for 75% etc
	 */	
	public void setPageInitialZoom(int zoom)
	{
		this.pageInitialZoom = zoom;
	}
	
	public int getPageInitialZoom()
	{
		return this.pageInitialZoom;
	}

	/**
	 * text zoom
	 */
	public void setTextInitialZoom(int zoom)
	{
		this.textInitialZoom = zoom;
	}
	
	public int getTextInitialZoom()
	{
		return this.textInitialZoom;
	}

	/**
	 * image zoom
	 */
	public void setImageInitialZoom(int zoom)
	{
		this.imageInitialZoom = zoom;
	}
	
	public int getImageInitialZoom()
	{
		return this.imageInitialZoom;
	}

	/**
	 * set how long to keep packages, local caches, etc, in days
	 * @param keep
	 */	
	public void setKeep(int keep)
	{
		this.keep = keep;
	}

	/**
	 * how long to keep packages local caches etc, in days, where 0 means forever
	 * @return keep
	 */	
	public int getKeep()
	{
		return this.keep;
	}

	/**
	 * locale to use instead of the device locale
	 * @param forceLocale like "en-us"
	 */	
	public void setForceLocale(String forceLocale)
	{
		this.forceLocale = forceLocale;
	}

	public String getForceLocale()
	{
		return this.forceLocale;
	}

	/**
	 * get the lease duration
	 * @return leaseDuration in seconds
	 */
	public int getLeaseDurationSeconds()
	{
		return this.authState.getLeaseDuration();
	}

	public long getLeaseStartTimeMillis()
	{
		return this.authState.getLeaseStart();
	}

	public void setLeaseStartTimeMillis(long lstm)
	{
		this.authState.setLeaseStart(lstm);
	}

	/**
	 * set URL where log entries should be POSTed
	 * @param address, like "http://server.example:83/mobile/log"
	 */	
	public void setHttpLogAddress(String address)
	{
		this.httpLogAddress = address;
	}
	
	public String getHttpLogAddress()
	{
		return this.httpLogAddress;
	}


	/**
	 * get direction used to order inbox
	 * @return sort order, defaulting to date descending
	 */
	public XML.RenderComparator getInboxSortOrder()
	{
		return this.sortOrder;
	}
	
	/**
	 * set direction used to order inbox
	 * @param sortOrder
	 */
	public void setInboxSortOrder(XML.RenderComparator sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	/**
	 * whether location should never be used, asked for, or always used
	 * @return LOCATION_XX
	 */
	public int getUseLocation()
	{
		return this.useLocation;
	}
	
	/**
	 * whether location should never be used, asked for, or always used
	 * @param useLocation LOCATION_XX
	 */
	public void setUseLocation(int useLocation)
	{
		this.useLocation = useLocation;
	}
	
	public int getGPSAlwaysOn()
	{
		return gpsAlwaysOn;
	}

	public void setGPSAlwaysOn(int gpsAlwaysOn)
	{
		this.gpsAlwaysOn = gpsAlwaysOn;
	}
	public boolean isHotGPSEnabled()
	{
		return this.enableHotGPS;
	}
	public void setHotGPSEnable(boolean enableHotGPS)
	{
		this.enableHotGPS=enableHotGPS;
	}

	
	/**
	 * saves these options through the serializer under SERIALIZED_NAME
	 */	
	public void save() throws CMException
	{
		VM.log(CLASS, 1, "saving options...");
		try
		{
			this.serializer.save(this, SERIALIZED_NAME);
		}
		catch (Throwable ex)
		{
			String message = "failed to save options: " + ex.toString();
			VM.log(CLASS, 3, message);
			throw new CMException(1208, message);
		}
	}

	/**
	 * dump auth state, server version, URLs, font size and other settings
	 * @param sb to be appended to
	 */	
	public void dump(StringBuffer sb)
	{
		// dump authentication state
		authState.dump(sb);
		
		sb.append("FS " + this.fontSize + "; PIZ " + this.pageInitialZoom + "; TIZ " + this.textInitialZoom + "; IIZ " + this.imageInitialZoom + "\n");
		sb.append("FL " + this.forceLocale + "; MS " + this.minSeverity + "; PSM " + this.preferredSyncMethod + "\n");
		sb.append("UL " + this.useLocation + "; GPS " + this.gpsAlwaysOn + "; BBMMS " + this.blackBerryMaxMessageSizeBytes +"b; PID "+this.platformID+ "; CE " + this.cacheEncryption +"\n");
		
		sb.append("SU '" + serverUrl + "'\n");
		if (this.effectiveServerUrl != null)
			sb.append("ESU '" + this.effectiveServerUrl.toString() + "'\n");
		if (this.about != null)
			sb.append("Server is " + this.about.product + " " + this.about.versionMajor + "." + this.about.versionMinor + "." + this.about.versionBuild +  "\n");
	}

	@Override
	public void onEvent(IEvent event)
	{
		switch (event.getCode())
		{
		case 8: // server settings received
			IConfiguration serverSettings = (IConfiguration) event.getArgument();

			if (serverSettings.getString("CredentialCache.DurationHours", null) != null)
			{
				float credentialCacheDurationHours 
					= serverSettings.getFloat("CredentialCache.DurationHours", 0);
				// Hours arrive as a float, e.g. 1.5 becomes 5400 seconds; the value is applied
				// only when the setting is present.
				authState.setCredentialCacheDuration((int) (credentialCacheDurationHours * 60 * 60));
			}
			String strSrvTime = serverSettings.getString("Server.Time", null);
			if (strSrvTime != null)
			{
				long serverTime = CMStringHelper.parseDateTime(strSrvTime).getTime();
				// Positive when the local clock is ahead of the server; with no server time the
				// offset is reset to zero.
				timeOffset = System.currentTimeMillis() - serverTime;
			}
			else
				timeOffset = 0;
			
			// Add the server URLs from the config to the cache
			String urlStr = serverSettings.getString("Server.URLs", null);
			if (urlStr != null && urlStr.length() > 0)
			{
				// Each entry is checked on its own; one bad or non-http(s) URL is skipped without
				// dropping the others.
				String[] urls = CMStringHelper.split(urlStr, ';', true);
				for (int i=0; i<urls.length; i++)
				{
					try
					{
						URI serverUrl = buildServerUrl(urls[i]);
						if (serverUrl != null)
						{
							String url = serverUrl.toString();
							urlCache.put(url, url);
						}
					}
					catch (CMException e)
					{
						// that url was bad, don't add it
					}
				}
			}
			
			float leaseDurationHours = serverSettings.getFloat("Lease.DurationHours", 0);
			// Unlike the credential cache duration, a missing lease setting resets the lease to 0.
			authState.setLeaseDuration((int) (leaseDurationHours * 60 * 60)); // converted to seconds

			if (serverSettings.getString("Reports.BlackBerryMaxMessageSizeBytes", null) != null)
				blackBerryMaxMessageSizeBytes = serverSettings.getInt("Reports.BlackBerryMaxMessageSizeBytes", 128000);

			if (serverSettings.getString("Location.EnableHotGPS", null) != null)
				enableHotGPS = serverSettings.getBoolean("Location.EnableHotGPS", false);

			VM.log(CLASS, 0, "received server settings");
			
			try
			{
				// A save failure is logged only, so a failed save does not interrupt handling of
				// the event.
				save();
			}
			catch (CMException ex)
			{
				VM.log(CLASS, 3, ex);
			}
			break;
		}
	}


	@Override
	public void onSerializableSave(DataOutputStream out) throws IOException
	{
		// The write order here is the version 29 layout read back by readVersion29; adding a field
		// means bumping CURRENT_VERSION, appending it at the end and adding a matching reader, or
		// older files stop loading.
		out.writeByte(CURRENT_VERSION);
		out.writeByte(getMinSeverity());
		out.writeUTF(getServerUrl() == null ? "" : getServerUrl());
		out.writeUTF(getEmailSubject() == null ? "" : getEmailSubject());
		out.writeUTF(getEmailMessage() == null ? "" : getEmailMessage());
		this.authState.saveCredentials(out);

		out.writeInt(getFontSize());
		out.writeInt(getPageInitialZoom());
		out.writeInt(getTextInitialZoom());
		out.writeInt(getKeep());

		// The count includes one extra entry for the session cookie that saveSessionCookie writes
		// after the loop, so the reader's loop also consumes it.
		out.writeInt(cookies.size() + 1); // +1 for the session cookie written by the authentication state
		Enumeration keys = cookies.keys();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			String value = (String) cookies.get(key);
			// Entries with an empty key or value are still written, as an empty pair, so the count
			// written above stays right; the loader skips them.
			if (key == null || key.length() <= 0 || value == null || value.length() <= 0)
			{
				out.writeUTF("");
				out.writeUTF("");
				continue;
			}
			out.writeUTF(key == null ? "" : key);
			out.writeUTF(value == null ? "" : value);
		}
			
		this.authState.saveSessionCookie(out);

		out.writeUTF(getForceLocale() == null ? "" : getForceLocale());
		out.writeUTF(httpLogAddress == null ? "" : httpLogAddress);
		
		out.writeInt(this.sortOrder.getIdentifier());
		
		
		this.authState.saveLeaseDuration(out);

		out.writeUTF(this.preferredSyncMethod);

		// URL MRU list
		out.writeInt(urlCache.size());
		Enumeration urlKeys = urlCache.elements();
		while (urlKeys.hasMoreElements())
		{
			String key = (String) urlKeys.nextElement();
			String value = (String) urlCache.get(key);
			out.writeUTF(key == null ? "" : key);
			out.writeUTF(value == null ? "" : value);
		}
		
		out.writeLong(timeOffset);
		
		// Version 18
		if (about != null)
		{
			VM.log(CLASS, 0, "Saving server About");
			out.writeBoolean(true);
			out.writeUTF(about.product);
			out.writeUTF(about.vendor);
			out.writeUTF(about.versionBuild);
			out.writeUTF(about.versionMajor);
			out.writeUTF(about.versionMinor);
		}
		else
			out.writeBoolean(false);
		
		// Version 19
		out.writeInt(this.imageInitialZoom);
		
		// Version 21
		out.writeInt(ZERO_INT); // lease duration now no longer tied to saved options

		// Version 23
		out.writeLong(this.authState.getLeaseStart());

		// Version 26
		out.writeInt(this.useLocation);
		out.writeInt(this.blackBerryMaxMessageSizeBytes);
		
		// Version 27
		out.writeInt(this.cacheEncryption);
		
		// Version 28
		if (about != null && about.versionMinor2 != null){
			VM.log(CLASS, 0, "Saving server About minor2");
			out.writeBoolean(true);
			out.writeUTF(about.versionMinor2);
		}
		else
			out.writeBoolean(false);
		
		// Version 29
		out.writeInt(gpsAlwaysOn);
		out.writeBoolean(enableHotGPS);		
	}

	@Override
	public void onSerializableLoad(DataInputStream in) throws IOException
	{
		// The first byte selects the reader; each readVersionN reads the fields of earlier formats
		// first, then its own, so a reader's order must match the writer's order exactly for that
		// version.
		int version = in.readByte();

		switch (version)
		{
		case 15:
			readVersion15(version, in);
			break;
			
		case 16:
			readVersion16(version, in);
			break;
			
		case 17:
			readVersion17(version, in);
			break;
			
		case 18:
			readVersion18(version, in);
			break;
			
		// Versions 19 and 20 share one layout; the version number is still passed down so the
		// hours-to-seconds conversion in readVersion15 applies only below 20.
		case 19:
		case 20:
			readVersion19(version, in);
			break;
			
		case 21:
			readVersion21(version, in);
			break;
			
		case 22:
			readVersion22(version, in);
			break;
			
		case 23:
			readVersion23(version, in);
			break;
			
		case 24:
			readVersion24(version, in);
			break;
			
		case 25:
			readVersion25(version, in);
			break;
			
		case 26:
			readVersion26(version, in);
			break;
		case 27:
			readVersion27(version, in);
			break;
		
		case 28:
			readVersion28(version, in);
			break;
		
		case 29:
			readVersion29(version, in);
			break;
			
			
		default:
			VM.log(CLASS, 3, "invalid or unsupported version: " + version);
			throw new IOException("invalid version");
		}

	} // onSerializableLoad(...)
	
	/*
	 * The oldest supported format; later versions build on top of it.
	 */
	private void readVersion15(int version, DataInputStream in) throws IOException
	{
		setMinSeverity(in.readByte());
		this.serverUrl = in.readUTF();
		setEmailSubject(in.readUTF());
		setEmailMessage(in.readUTF());

		int credentialCacheDurationSeconds = in.readInt();
		
		// we've changed from hours to seconds so convert this
		if (version < 20)
			credentialCacheDurationSeconds *= 60 * 60;
		
		authState.setCredentialCacheDuration(credentialCacheDurationSeconds);
		this.authState.readCredentials(in);

		setFontSize(in.readInt());
		setPageInitialZoom(in.readInt());
		setTextInitialZoom(in.readInt());
		setKeep(in.readInt());

		// cookies
		int cookieSize = in.readInt();
		for (int i = 0; i < cookieSize; i++)
		{
			String key = in.readUTF();
			String value = in.readUTF();

			// skip over empty ""/"" entries
			if (key == null || key.length() <= 0 || value == null || value.length() <= 0)
				continue;
			
			// Going through setCookie routes "mob_session" and "cam_passport" to the
			// authentication state as well.
			this.setCookie(key, value);
		} 
		
		// an empty locale means no forced locale
		String locale = in.readUTF();
		// An empty string was written for a null locale, so it is turned back into null.
		if (locale != null && locale.length() == 0)
			locale = null;
		
		setForceLocale(locale);
		this.httpLogAddress = in.readUTF();
		setInboxSortOrder(XML.RenderComparator.fromIdentifier(in.readInt()));
		int leaseDurationSeconds = in.readInt();
		
		// we've changed from hours to seconds so convert this
		if (version < 20)
			leaseDurationSeconds *= 60 * 60;
		
		authState.setLeaseDuration(leaseDurationSeconds);

		this.preferredSyncMethod = in.readUTF();
		// A stored "V" is replaced by "2" on load.
		if (this.preferredSyncMethod.equals("V"))
			this.preferredSyncMethod = "2"; // replace obsolete value
	}
	
	private void readVersion16(int version, DataInputStream in) throws IOException
	{
		readVersion15(version, in);

		// URL cache
		int MRUSize = in.readInt();
		for (int i = 0; i < MRUSize; i++)
		{
			String key = in.readUTF();
			String value = in.readUTF();
			if (key == null || key.length() <= 0 || value == null || value.length() <= 0)
				continue;
			
			urlCache.put(key, value);
		}
		
		// Make sure the URL cache contains the loaded URL
		if (this.serverUrl != null && this.serverUrl.length() != 0)
			this.urlCache.put(this.serverUrl, this.serverUrl);
	}
	
	private void readVersion17(int version, DataInputStream in) throws IOException
	{
		readVersion16(version, in);
		timeOffset = in.readLong();
	}

	private void readVersion18(int version, DataInputStream in) throws IOException
	{
		readVersion17(version, in);
		// About
		boolean readBoolean = in.readBoolean();
		if (readBoolean)
		{
			about = new About();
			about.product = in.readUTF();
			about.vendor = in.readUTF();
			about.versionBuild = in.readUTF();
			about.versionMajor = in.readUTF();
			about.versionMinor = in.readUTF();
		}
	}

	private void readVersion19(int version, DataInputStream in) throws IOException
	{
		readVersion18(version, in);
		// Version19 adds image zoom as a new option
		this.imageInitialZoom = in.readInt();
	}

	private void readVersion21(int version, DataInputStream in) throws IOException
	{
		readVersion19(version, in);
		
		// formerly the saved lease duration; it is no longer restored from saved options
		in.readInt();
	}

	private void readVersion22(int version, DataInputStream in) throws IOException
	{
		readVersion21(version, in);
		// Version 22 stored an int here that is read and discarded; the lease start falls back to
		// the load time instead.
		in.readInt();
		
		authState.setLeaseStart(System.currentTimeMillis());
	}

	private void readVersion23(int version, DataInputStream in) throws IOException
	{
		// Version 23 skips readVersion22 and reads the 21 layout followed by a saved lease start
		// time.
		readVersion21(version, in);
		
		authState.setLeaseStart(in.readLong());
	}

	private void readVersion24(int version, DataInputStream in) throws IOException
	{
		readVersion23(version, in);
		
		// Version 24 stored no location preference, so the user is asked again.
		this.useLocation = LOCATION_ASK;
	}
	
	private void readVersion25(int version, DataInputStream in) throws IOException
	{
		readVersion24(version, in);
		this.blackBerryMaxMessageSizeBytes = in.readInt();
	}
	
	private void readVersion26(int version, DataInputStream in) throws IOException
	{
		// Version 26 builds on the version 23 layout, not on 24 or 25; those two are separate
		// branches whose extra fields are not part of later formats.
		readVersion23(version, in);
		this.useLocation = in.readInt();
		this.blackBerryMaxMessageSizeBytes = in.readInt();
	}
	
	private void readVersion27(int version, DataInputStream in) throws IOException
	{
		readVersion26(version, in);
		this.cacheEncryption = in.readInt();
	}
	
	private void readVersion28(int version, DataInputStream in) throws IOException
	{
		readVersion27(version, in);
		boolean readBoolean = in.readBoolean();
		if (readBoolean){
			// This relies on about having been created by readVersion18; the writer sets this flag
			// only when about is non-null, so a well-formed file never reaches here with about
			// null.
			about.versionMinor2 = in.readUTF();
		}
	}
	
	private void readVersion29(int version, DataInputStream in) throws IOException
	{
		readVersion28(version, in);
		this.gpsAlwaysOn = in.readInt();
		this.enableHotGPS = in.readBoolean();
	}
	
	/**
	 * retrieve the URL cache
	 * @return URL cache containing previously used URLs
	 */	
	public ICMCache getURLCache()
	{
		return this.urlCache;
	}
	
	/**
	 * set the URL cache
	 */
	public void setURLCache(ICMCache cache)
	{
		this.urlCache = cache;
	}
	
	/** 
	 * get the time offset to the server
	 * @return local time minus server time, in millis
	 */	
	public long getTimeOffset()
	{
		return this.timeOffset;
	}

	/**
	 * 
	 * @param offset amount of time that this client is offset from server in millis
	 */
	public void setTimeOffset(long offset)
	{
		this.timeOffset = offset;
	}

	/**
	 * about
	 */	
	public About getAbout()
	{
		return this.about;
	}
	
	/**
	 * save about object
	 * @param about can be null
	 */	
	public void setAbout(About about)
	{
		this.about = about;
	}
	public int getBBMaxMessageSizeBytes(){
		return blackBerryMaxMessageSizeBytes;
	}
	public void setCacheEncryption(int encryption)
	{
		this.cacheEncryption=encryption;
	}
	public int getCacheEncryption()
	{
		return this.cacheEncryption;
	}

	public void clearCredentials()
	{
		this.authState.clearCredentials();
	}
	
} // class VMOptions
