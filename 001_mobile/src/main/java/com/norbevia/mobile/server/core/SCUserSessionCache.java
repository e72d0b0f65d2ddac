package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.BiBusEnvelopeCAMQueryMachine;
import com.norbevia.mobile.c8.C8CMClass;
import com.norbevia.mobile.c8.C8ContentManagerQueryCommand;
import com.norbevia.mobile.c8.C8PortalTree;
import com.norbevia.mobile.c8.ContentManagerBridge;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8PortalTree;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPropertiesCookie;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.IHistoryLogger;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.DBHistoryLogger;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.admin.IAdminNotifier;
import com.norbevia.mobile.server.auditlog.IMobileAuditLogger;
import com.norbevia.mobile.server.auditlog.MobileAuditLoggerFactory;
import com.norbevia.mobile.server.bus.CookieJar;
import com.norbevia.mobile.status.IStatusProvider;
import com.norbevia.mobile.status.STStatusProviders;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.common.CAMPassport;
import com.norbevia.pogo.pdk.common.UserCapabilityCache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Caches one user session per passport ID and reports cached sessions as a status provider. Locks
 * are always taken cache first, then entry, never the reverse.
 */
public class SCUserSessionCache implements IStatusProvider {

    private static final Class CLASS = SCUserSessionCache.class;
    
    private static final String GIVEN_NAME = "givenName";
    private static final String SURNAME = "surname"; 
    private static final String DEFAULT_NAME = "defaultName";
    private static final String SEARCH_PATH = "searchPath";
    
    /**
     * Per-passport holder whose monitor serializes session creation. It is put in the cache with a
     * null session before creation, so a null session means "being created" or "creation failed".
     */
    private class SessionCacheEntry {
        private SCUserSession session;
        
        public void setSession(SCUserSession _session)
        {
            session = _session;
        }
        
        public SCUserSession getSession()
        {
            return session;
        }
        
    }
    
	/** The mapping of passports to session information */
	private Map<String, SessionCacheEntry> sessionCache = new HashMap<String, SessionCacheEntry>();
	
	/** The mobile database */
	private IMobileDatabase database;
	
	/** cached configuration */
	private final IC8Configuration c8Configuration;

	private final IHistoryLogger activityLogger;
    private final IMobileAuditLogger auditLogger;
	
	// Construction
	public SCUserSessionCache(final IMobileDatabase database, final IC8Configuration c8Configuration)
	{
		this.database = database;
		this.c8Configuration = c8Configuration;
		this.activityLogger = new DBHistoryLogger(database); 
        this.auditLogger = MobileAuditLoggerFactory.createAuditLogger();

		// Registers this instance under "session cache" at construction; dispose() must be called
		// to remove it, or the provider registry keeps a reference.
		STStatusProviders.getInstance().addProvider("session cache", this);
	}

	
		
	/** 
	 * Get the session for the specified passport.
	 * 
     * - handle multiple threads by ensuring sync happens in
     *   getSession() on two locks - one on the sessionCache, and one
     *   on the individual session entry.
     *   
     * - This means that the order of locks must always be 1) sessionCache
     *   2) sessionEntry
     *   
     * - cleanupExpiredSessions also locks each session entry while it
     *   holds the sessionCache lock, so that a session being created
     *   is not inspected at the same time.
     *     
	 * @param request				the request to identify user
	 * @param configuration			the configuration
	 * @param locationServicesEnabled	true if location services are enabled
	 * @param aSyncRequest
	 * @param adminNotifier
	 * @return the session of the passport
	 * @throws CMException
	 */
	public SCUserSession getSession(final ISCRequest request, final IConfiguration configuration, final boolean locationServicesEnabled, 
		final boolean aSyncRequest, final IAdminNotifier adminNotifier) throws CMException
	{
		SCUserSession session = null;

		// Get the passport
		String passportId = request.getCookies().getPassportID();
		
		// Does the user session already exist?
		SessionCacheEntry sessionCacheEntry = null;
		// Only the map lookup, placeholder insert and last-access refresh run under the cache lock,
		// so slow content store queries for one passport never block other passports.
		synchronized (this.sessionCache)
		{
		    sessionCacheEntry = this.sessionCache.get(passportId);
		    if( sessionCacheEntry == null )
		    {
		        VM.log(CLASS,0, "create entry for passportId:"+passportId);
		        sessionCacheEntry = new SessionCacheEntry();
	            this.sessionCache.put(passportId, sessionCacheEntry);
		    }
		    VM.log(CLASS,0, "sessionCacheEntry:"+sessionCacheEntry);
		    session = sessionCacheEntry.getSession();
		    if( session != null )
		        session.accessed();
		} 
		
		boolean newSession = false;
		if (session == null)
		{
		    try
		    {
	        // Double-checked under the entry lock: a second thread for the same passport waits
	        // here and then finds the session the first thread stored, instead of querying again.
	        synchronized( sessionCacheEntry )
	        {
	            session = sessionCacheEntry.getSession();
	            if( session == null )
	            {
	                // If login, add the user/session information
                    try
                    {
                        VM.log(CLASS,0, "no session for passport, querying CM");
                        
                        // Initialize these variables to null - they
                        // may not be applicable in the context of the current user's login
                        String searchPath = null;
            			String displayName = null;	
                        
                        // Get username, searchPath from C8
                        C8ContentManagerQueryCommand cmqcCommand = new C8ContentManagerQueryCommand( "~" );
                        // Only these four properties are read back below; a property not requested
                        // here comes back as the supplied default.
                        cmqcCommand.addQueryPropertyName( GIVEN_NAME );
                        cmqcCommand.addQueryPropertyName( SURNAME );
                        cmqcCommand.addQueryPropertyName( DEFAULT_NAME );
                        cmqcCommand.addQueryPropertyName( SEARCH_PATH );
                       
                        User userRecord = null;
                        
                        try
                        {
                            cmqcCommand.setBIBusHeader(request.createDownstreamRequestHeader());
                            ContentManagerBridge.getInstance().executeCommand( cmqcCommand );
                            List<C8CMClass> result = cmqcCommand.getResultList();
                            
                            String givenName = null;
                            String surname = null;
                            String defaultName = null;
                            String type = null;
                            // Only "cm:account" results contribute. With several accounts, each
                            // property takes the last non-default value seen, because the previous
                            // value is passed as the default.
                            for (C8CMClass cmClass : result)
                            {
                                type = cmClass.getCMClassName();
                                if (type.equals("cm:account"))
                                {
                                    searchPath = getValue( cmClass, SEARCH_PATH, searchPath);
                                    
                                    givenName = getValue( cmClass, GIVEN_NAME, givenName );
                                    surname = getValue( cmClass, SURNAME, surname );
                                    defaultName = getValue( cmClass, DEFAULT_NAME, defaultName );
                                }
                            }
                            // Name precedence is defaultName, then the given name and surname. For
                            // example, given "Ann" and surname "Lee" with no defaultName gives
                            // "Ann Lee". With all three null the display name stays null.
                            if( defaultName != null )
                                displayName = defaultName;
                            else if( givenName == null )
                                displayName = surname;
                            else if( surname == null )
                                displayName = givenName;
                            else
                                displayName = givenName + " " + surname;
                            
                            VM.log(CLASS,0, "associated passport with username '" + searchPath + "'");
                            userRecord = getUser( request, searchPath );
                        }
                        catch( CMException cme )
                        {
                            // Audit the login failure, rethrow the exception
                            this.auditLogger.logUserSessionLogOnFailure(request, session, cme);
                            // The session here is always null, so the failure audit carries no
                            // session. The outer catch then removes the cache entry.
                            throw cme;
                        }   
    	               
    	                // Update the CookieJar with the user information
    	                CookieJar cookies = request.getCookies();
                        // userRecord is non-null here, because any failure in the query block
                        // throws before this point.
                        cookies.setUserId( userRecord.userID );
                        
    	                // Update the CookieJar with the correct cookie variables
    	                cookies.updateCookies( cmqcCommand.getResponseEnvelope().getSetCookieVars() );

                        // Create the session
                        BIBusEnvelope env = request.getRequestEnvelope();  

                        // Server administration capability
                        boolean isAdministrator = false;
                        // A user counts as an administrator only if the capability cache exists
                        // and holds "canUseServerAdministrationTool"; any missing header part
                        // means not an administrator.
                        if (env != null && env.getBiBusHeader() != null && env.getBiBusHeader().getUserCapabilityCache() != null)
                        {
                            UserCapabilityCache ucc = env.getBiBusHeader().getUserCapabilityCache();
                            isAdministrator = ucc.hasItem("canUseServerAdministrationTool"); 
                        }
                        
                        String root = this.c8Configuration.getConsumerRoot();
                        VM.log(CLASS,0, "setting browse root to: " + root + " for user session.");
                        // Two separate trees, each built from its own request copy, so browsing
                        // state does not share the main portal tree's request.
                        IC8PortalTree portalTree = C8PortalTree.create(root,request.createRequestCopy());
                        IC8PortalTree browsePortalTree = C8PortalTree.create(root,request.createRequestCopy());
                        
                        // Converts the tolerance in hours to whole seconds, truncated. For
                        // example, 1.5 hours gives 5400 and the default 0 gives 0.
                        int nextCallSeconds = new Float(configuration.getFloat("Scheduler.ClientToleranceHours", 0) * 60 * 60).intValue();
                        session = new SCUserSession(this, passportId, userRecord, displayName,
                            portalTree, browsePortalTree, new BiBusEnvelopeCAMQueryMachine(env), isAdministrator, nextCallSeconds, 
                            env.getUserPreferenceVars(), adminNotifier);
                        // env is dereferenced here and in the constructor call without a null
                        // check, unlike the checks above.
                        session.setSessionID( env.getSessionContext() );
                        
        				boolean anonymous = false;
                        CAMPassport passport = getCAMPassport( env );
        				// Without a CAM passport the session is treated as not anonymous.
        				if( passport != null )
        					anonymous = passport.isAnonymous();
        				
        				session.setAnonymous(anonymous);
        			
        				// Activity logger
        		        this.activityLogger.logActivity(userRecord.userID, 1, -1, ""); 
        			    
                    }
                    catch (CMException e)
                    {
                        VM.log(CLASS,1, "Error creating user session for passport: " + passportId);
                        VM.log(CLASS,0, e.getMessage());
                        throw e;
                    }  
                    // The session is published only after creation fully succeeds. A failure
                    // leaves the entry removed, so the next request starts over.
                    sessionCacheEntry.setSession( session );
                    newSession = true;
                }
                else
                {
                    // Refreshes the last-access time that cleanupExpiredSessions compares against
                    // the cutoff.
                    session.accessed();
                    VM.log(CLASS,0, "retrieved existing session for passport: '" + passportId + "' : username :'" + session.getUserName() + "'");
                }
	        }
		    }
		    catch (CMException e)
		    {
		        // Remove any failed session from the cache, outside the entry lock
		        deleteSessionForPassport(passportId);
		        throw e;
		    }
		}
        
        // Always update the session cookie to ensure that all of its 
        // properties are up to date
        CookieJar cookies = request.getCookies();
        // Everything from here runs for new and existing sessions outside both locks, so cookie
        // properties are rewritten on every request.
        CMPropertiesCookie sessionCookie = cookies.getSessionCookie();
        
        // Keep a copy of the session cookie for debug logging purposes
        String incomingSessionCookie = sessionCookie.toString();
        
        // Store the incoming user cookie elements so they can be checked
        // for consistency with the updated values below.
        String incomingDisplayName = sessionCookie.getProperty("dn");
        // Incoming values are captured before being overwritten, so the consistency check at the
        // end can compare the client's claims with the session.
        String incomingUserName = sessionCookie.getProperty("un");
        String incomingUserId = sessionCookie.getProperty("uid");
        
        cookies.setUserId( session.getUserId());
        
        // Push notifications
        String platform = sessionCookie.getProperty("p");
        if(platform == null)
        {   
            // No platform.  Check the parameters.
            platform = (String) request.getParameters().get("platform");
            // A platform given as a request parameter is written into the cookie only when the
            // cookie has none; an existing cookie value wins.
            if( platform!=null )
                sessionCookie.setProperty("p",platform);
        }
        session.setPlatformID(sessionCookie.getProperty("p"));

        String pushID = sessionCookie.getProperty("pi");
        String deviceID = sessionCookie.getProperty("di");
        String syncMethod = sessionCookie.getProperty("esm");
        
        // No coherent sync method?  Set the cookie default, and S2S sync.
        if(syncMethod == null)
        {
            // With no sync method, the device defaults to strategy "2", the only name
            // SyncStrategyFactory maps to a real strategy.
            syncMethod = "2";
            sessionCookie.setProperty("esm","2");
        }
        
        handleDevice( session, deviceID, syncMethod, pushID );
        
        sessionCookie.setProperty("uid",Integer.toString( session.getUserId()));
        sessionCookie.setProperty("un", session.getUserName());
        // The display name is stored xml-decoded in the cookie.
        sessionCookie.setProperty("dn", XMLHelper.xmlDecode( session.getDisplayName() ));
        sessionCookie.setProperty("be", session.getBidiEnabled());
        sessionCookie.setProperty("td", session.getTextDirection());
        
        // Sync method "2" is always advertised; "L" is appended only when location services are
        // on, for example "2L".
        String availableServices = "2";
        if(locationServicesEnabled)
        	availableServices += "L";
        
        sessionCookie.setProperty("asm", availableServices);
        sessionCookie.setProperty("dsh", String.valueOf( database.getDashboardID(session.getUserId())) );
        
        VM.log(CLASS,1, "session " + incomingSessionCookie + " -> " + cookies.getSessionCookie().toString() );
        
        // New sessions skip the consistency check, because their cookie values were just produced
        // from this login.
        if (newSession)
        {
            // Audit the successful logon
            this.auditLogger.logUserSessionLogOnSuccess(request, session);
        }
        else
        {
            // A mismatch between a non-empty incoming value and the session value means the cookie
            // may come from another user, so the passport is checked.
            boolean consistent = true;
            consistent = consistent && isSessionCookieConsistent( incomingDisplayName, sessionCookie.getProperty("dn") );
            consistent = consistent && isSessionCookieConsistent( incomingUserName, sessionCookie.getProperty("un") );
            consistent = consistent && isSessionCookieConsistent( incomingUserId, sessionCookie.getProperty("uid") );
            if( consistent == false )
                validatePassports(passportId, request, session);
        }
        return session;
    }
		

	/**
	 * Check that a non-empty incoming cookie value matches the updated value.
     *
	 */
    private boolean isSessionCookieConsistent( String incoming, String updated )
    {
        boolean isConsistent = true;
        // Null or empty incoming values always count as consistent, so clients that never had
        // these cookie values pass.
        if( incoming != null && incoming.length() > 0 )
        {
            if( !incoming.equals(updated ))
                isConsistent = false;
        }
        return isConsistent;
    }

	/**
	 * Validate that the passports match.
     *
	 */
    private void validatePassports(String passport, ISCRequest request, SCUserSession session) throws CMException
    {
        // The passport in the request must match the passport recorded in the session,
        // otherwise the session information belongs to a different user.
        String requestPassport = request.getCookies().getPassport();
        String sessionPassport = session.getPassport();
        // On mismatch, the user fields are stripped from the cookie and the cached session is
        // dropped before error 1112 is thrown, so a later request logs on again.
        if( requestPassport.equals(sessionPassport )==false )
        {
            // Discard the login information and remove the user session.
            CMPropertiesCookie sessionCookie = request.getCookies().getSessionCookie();
            sessionCookie.removeProperty("dn");
            sessionCookie.removeProperty("uid");
            sessionCookie.removeProperty("un");
            
            // Remove the session from the cache
            deleteSessionForPassport( passport );   
            throw new CMException( 1112 );
        }
    }

    /** Returns a set of current passports. */
	public String[] listPassports()
	{
		String[] ret = null;
		synchronized (this.sessionCache)
		{
			Set<String> s = this.sessionCache.keySet();
			// A snapshot copy, taken under the lock, so callers can iterate while the map changes.
			ret = s.toArray(new String[s.size()]);
		}
		return ret;
	}

	/**
	 * Return the session for the given passport.
	 *
	 * @param passport the session passport
	 * @return the session
	 */
	public SCUserSession getSession( String passport )
	{
	    SessionCacheEntry sce = null;
	    synchronized( sessionCache )
	    {
	        sce = sessionCache.get( passport );
	    }
		// getSession() runs outside the cache lock. It returns null both for unknown passports and
		// for entries still being created.
		return sce==null ? null : sce.getSession();
	}
	
	/**
	 * Remove all user sessions who's inactivity timeout has expired.
	 */
	public void cleanupExpiredSessions()
	{
		Set<String> expired = new HashSet<String>();
		
		// The timeout is in seconds; for example, 1800 gives a cutoff 1,800,000 ms before now.
		long cutoff = System.currentTimeMillis() - (c8Configuration.getSessionInactivityTimeout() * 1000);
		VM.log(CLASS,0, "expiring sessions... - inactivityTimeout:"+c8Configuration.getSessionInactivityTimeout()+" cutoff:"+cutoff );
		
		synchronized (this.sessionCache)
		{
		    // collect the list of expired sessions
		    for (Map.Entry<String, SessionCacheEntry> e : this.sessionCache.entrySet())
		    {
	            SessionCacheEntry entry = e.getValue();
	            // Taking the entry lock while holding the cache lock keeps the cache-then-entry
	            // order. It waits for any session being created on this entry.
	            synchronized( entry )
		        {
    		        SCUserSession session = entry.getSession(); 
    		        // Entries without a session, that is still being created, are never expired
    		        // here.
    		        if( session != null )
    		        {
        				if (session.lastAccessed().getTime() < cutoff)
        				{
        					// Mark the session for removal from the cache
        					expired.add(e.getKey());
        					VM.log(CLASS,0, "session for userid " + session.getUserId() + " '" + session.getUserName() + "' expired in cache - lastAccessed:"+session.lastAccessed().getTime());
        					this.auditLogger.logUserSessionExpired(session);
        				}
    		        }
		        }
		    }
		    // expire the collected sessions
		    for (String passport : expired)
		    {
		        // Removal happens after iteration, because removing during the entrySet loop would
		        // invalidate the iterator.
		        this.sessionCache.remove(passport);
		    }
			
		} 
	}

	// Destruction
	public void dispose()
	{
		STStatusProviders.getInstance().removeProvider(this);
	}
	
	// IStatusProvider interface
	public String getStatus()    
	{
		StringBuffer sb = new StringBuffer(); 
		synchronized (this.sessionCache)
		{
			for (SessionCacheEntry sce : this.sessionCache.values())
			{
			    // Entries whose session is still being created have no session yet
			    if( sce.getSession() == null )
			        continue;
			    sb.append("<session>");
                sb.append("<name>");
                sb.append( sce.getSession().getUserName());
                sb.append("</name>");
                sb.append("<id>");
                sb.append( sce.getSession().getUserId());
                sb.append("</id>");
                sb.append("</session>");
			}
		}
		return sb.toString();
	}

    private String getValue( C8CMClass cmClass, String property, String def)
    {
        return cmClass.getValue( property, def );
    }
    
    protected void updateDbIfChanged( Device oldDevice, Device newDevice ) throws CMException
	{
	    // Both fields changed means one combined update; otherwise only the single changed field
	    // is written. No change means no database write.
	    if (    0 != CMStringHelper.compareStrings(oldDevice.pushID, newDevice.pushID)
	         && 0 != CMStringHelper.compareStrings(oldDevice.syncStrategy, newDevice.syncStrategy )
		)
	    {
	    	database.updateDevice(newDevice.deviceID, newDevice.userID, newDevice.syncStrategy, newDevice.pushID);
	    } else if (0 != CMStringHelper.compareStrings(oldDevice.pushID, newDevice.pushID) )
	    {
	    	database.setPushID(newDevice.deviceID, newDevice.userID, newDevice.pushID);
	    } else if (0 != CMStringHelper.compareStrings(oldDevice.syncStrategy, newDevice.syncStrategy) )
	    {
	    	database.setSyncMethod(newDevice.deviceID, newDevice.userID, newDevice.syncStrategy);
	    }
	}
	
	protected void updateDbForDevice( Device newDevice) throws CMException
	{
		Device dbDevice = database.getDevice( newDevice.deviceID, newDevice.userID );
		if ( dbDevice == null)
		{
	 	   // Unknown device for this user: inserted with the incoming push ID and sync strategy.
	 	   database.addDevice( newDevice.deviceID, newDevice.userID, newDevice.pushID, newDevice.syncStrategy );
		}
		else
		{
			updateDbIfChanged(dbDevice, newDevice);
		}
	}
	
	protected void updateSessionForDevice(SCUserSession session, Device newDevice) throws CMException
    {
	   session.setDeviceID(newDevice.deviceID);
	   session.setPushID(newDevice.pushID);
	   session.setSyncStrategyName(newDevice.syncStrategy);
    }
	
	
	protected void handleDevice( SCUserSession session, String deviceID, String syncMethod, String pushID) throws CMException
    {
        // Even without a device ID the session is updated below, so its device, push ID and
        // strategy always reflect the current cookie.
        Device newDevice = new Device(deviceID, session.getUserId(), null, null, null, syncMethod, pushID, null, null);
        if (deviceID != null)
        {
        	Device sessionDevice = session.getDevice();
        	// A different device ID than the session's goes through a database lookup; the same
        	// device is only diffed against the session's copy.
        	if (0 != CMStringHelper.compareStrings(deviceID, sessionDevice.deviceID)){
        		updateDbForDevice(newDevice);
        	} 
        	else{
        		updateDbIfChanged( sessionDevice, newDevice );
        	}
        	
        	
        }
        
        updateSessionForDevice(session, newDevice);
    }
	
	protected String generateUUID(String camID){
	    String temp = camID + this.c8Configuration.getFullyQualifiedC8GatewayUrl();
	    
	    // The ID is the MD5 hex of the search path joined with the gateway URL, so the same user
	    // on another gateway gets a different ID.
	    return DigestUtils.md5Hex(temp);
	}
	
	protected void verifyUserUniqueId(User user){
	    // Assign a unique user id to users that do not have one yet
	    if (user.uniqueUserId == null)
        {
	        // Failure is only logged: logon continues with uniqueUserId possibly set in memory but
	        // not stored.
	        try{
    	        user.uniqueUserId = generateUUID(user.searchPath);
                database.setUniqueUserId(user.userID, user.uniqueUserId);
	        } catch (Exception e){
	            VM.log(CLASS,2,"failed to generate unique user id for user: " + user.userID, e);
	        }
	        
        }
	}
	
	protected User getUser( ISCRequest request, String searchPath ) throws CMException
	{
		// Users are keyed by search path; the first logon creates the record along with its unique
		// ID.
		User userRecord = database.getUser( searchPath );
		if(userRecord != null )
        {
		    verifyUserUniqueId(userRecord);
	        VM.log(CLASS,0, "found existing userid " + userRecord.userID + " for username '" + searchPath + "'");
        }
		else
        {
		    String uniqueUserId = generateUUID(searchPath);
            userRecord = database.addUser( searchPath, uniqueUserId);
            VM.log(CLASS,0, "added new userid " + userRecord.userID + " for username '" + searchPath + "'");
        } 
		return userRecord;
	}
	
	/**
	 * Remove the provided session from the session cache.
	 *
	 * @param passport the session's passport
	 */
	public void deleteSessionForPassport( String passport )
	{
	    // Remove the session from the cache.
		synchronized( sessionCache )
		{
			sessionCache.remove( passport );
		}
	}
	   
    private CAMPassport getCAMPassport( BIBusEnvelope env )
    {
    	CAMPassport ret = null;
    	// Returns null when any level of the header chain is missing.
    	if( env!=null && env.getBiBusHeader() != null && env.getBiBusHeader().getCam() != null )
    		ret = env.getBiBusHeader().getCam().getCAMPassport();
        return ret;
    }

}
