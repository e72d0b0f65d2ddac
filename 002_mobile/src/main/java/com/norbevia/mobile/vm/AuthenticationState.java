/*
 * Holds the client's login state: a session cookie parsed into properties, a passport cookie,
 * lease timing, a demo flag and cached credential sets keyed by signature. getAuthenticationState
 * derives a number from the demo flag, the passport and the session cookie. setPassport,
 * setSessionCookie and clear compute that number before and after their change and post an Event
 * with code 10 only when it differs. Credentials are stored flattened into one string with a cache
 * timestamp and are expired against credentialCacheDurationSeconds. They are written to and read
 * from data streams, along with the session cookie and the lease duration.
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.cam.CAMCookie;
import com.norbevia.mobile.common.CMPropertiesCookie;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.event.Event;
import com.norbevia.mobile.event.IEventManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class AuthenticationState {
    private static final Class CLASS = AuthenticationState.class;
    

    
    /**
     * One cached credential set: the pairs flattened by setCredentials and the
     * System.currentTimeMillis value at which they were stored, which every expiry check starts
     * from.
     */
    private static class CredentialsEntry {
        String serializedCredentials;
        long credentialsWereCachedAt;
    }
    
    private final VMOptions options;
    /**
     * Maps signature strings to CredentialsEntry; getCredentials() hands out this live table
     * itself.
     */
    private final Hashtable credentials = new Hashtable();
    private final IEventManager eventManager;
    
    private CMPropertiesCookie sessionCookie;
    /**
     * Seconds a cached entry stays valid; with 0 an entry expires at the moment it was cached, and
     * saveCredentials writes no entries.
     */
    private int credentialCacheDurationSeconds;
    private int leaseDurationSeconds;
    /**
     * Set by setLeaseStart; clear resets it and the lease duration to 0.
     */
    private long leaseStartTimeMillis;
    private CAMCookie passport;
    
    /**
     * While true, getAuthenticationState returns 3 whatever the cookies hold, so the setters and
     * clear post no events.
     */
    private boolean demo;
    
    public AuthenticationState(VMOptions options, IEventManager eventManager) {
        this.options = options;
        this.eventManager = eventManager;
    }
    
    public void setDemoMode(boolean mode) {
    	VM.log(CLASS, 0, "Setting demo mode: " + mode);
    	demo = mode;
    }
    
    public int getCredentialCacheDuration() {
        return credentialCacheDurationSeconds; 
    }
    
    public void setCredentialCacheDuration(final int s) {
    	VM.log(CLASS, 0, "Setting credential cache duration: " + s);
    	credentialCacheDurationSeconds = s;
    }
    
    public void setLeaseDuration(int s) {
    	VM.log(CLASS, 0, "Setting lease duration: " + s);
    	leaseDurationSeconds = s;
    }
    
    /**
     * These three getters read the "un", "uid" and "dn" properties of the session cookie and
     * return null when no cookie is set.
     */
    public String getUserName(){
    	if (sessionCookie == null){
    		return null;
    	}
    	else{
    		return sessionCookie.getProperty("un");
    	}
    }
    
    public String getUserID(){
    	if (sessionCookie == null){
    		return null;
    	}
    	else{
    		return sessionCookie.getProperty("uid");
    	}
    }
    
    public String getDisplayName(){
    	if (sessionCookie == null){
    		return null;
    	}
    	else{
    		return sessionCookie.getProperty("dn");
    	}
    }

    public void setLeaseStart(long millis){
    	VM.log(CLASS, 0, "Setting lease start: " + millis);
    	leaseStartTimeMillis = millis;
    }
    
    public long getLeaseStart(){
    	return leaseStartTimeMillis;
    }
    
    public Hashtable getCredentials(){
    	return credentials;
    }
    
    public int getLeaseDuration(){
    	return leaseDurationSeconds;
    }
    
    /**
     * Cached credentials, the credential cache duration and the demo flag are left untouched; only
     * the cookies and the lease are reset.
     */
    public void clear() {
        VM.log(CLASS, 0, "Clearing authentication state...");
        int state = getAuthenticationState();
    	
        sessionCookie = null;
    	passport = null;
    	
    	leaseDurationSeconds = 0;
    	leaseStartTimeMillis  = 0;

        if(state != getAuthenticationState()) {
            eventManager.postEvent(new Event(options, 10));
        }
    }
    
    public void clearCredentials() {
    	VM.log(CLASS, 0, "Clearing credentials...");
        credentials.clear();
    }

    public void setPassport(String value) {
    	VM.log(CLASS, 0, "Setting the passport");
        int state = getAuthenticationState();

        // A null, empty or literal two-quote value leaves the current passport unchanged instead
        // of clearing it, so only clear removes a passport.
        if(value != null && value.length() != 0 && !value.equals("\"\"")) {
        	passport = new CAMCookie(value);
        }

        if(state != getAuthenticationState()) {
            eventManager.postEvent(new Event(options, 10));
        }
    }
    
    public void setSessionCookie(String value) {
    	VM.log(CLASS, 0, "Setting the session cookie");
        int state = getAuthenticationState();

        // Unlike setPassport, an empty value removes the session cookie, which drops the state to
        // 0 unless demo mode is on.
        if(value == null || value.length() == 0) {
            sessionCookie = null;
        }
        else {
            sessionCookie = new CMPropertiesCookie(value);
        }

        if(state != getAuthenticationState()) {
            eventManager.postEvent(new Event(options, 10));
        }
    }
    
    public String getSessionCookieProperty(String property) {
    	if (sessionCookie == null) {
    		return null;
    	}
    	
    	return sessionCookie.getProperty(property);
    }
    
    public void setSessionCookieProperty(String property, String value) {
    	VM.log(CLASS, 0, "Setting the session cookie property: " + property + " to: " + value);
    	
    	// Creates an empty cookie when none exists. No state check or event happens here, even
    	// when this call is what makes a session cookie present.
    	if (sessionCookie == null) {
    		sessionCookie = new CMPropertiesCookie();
    	}
    	
    	sessionCookie.setProperty(property, value);
    }

    /**
     * Returns "mob_session=<cookie text>;" when a session cookie exists, otherwise an empty
     * string.
     */
    public String getCookiesHeader() {
        if(sessionCookie == null) {
            return "";
        }

        StringBuffer cookiesBuilder = new StringBuffer();
        cookiesBuilder.append("mob_session");
        cookiesBuilder.append("=");
        cookiesBuilder.append(sessionCookie.toString());
        cookiesBuilder.append(";");

        return cookiesBuilder.toString();
    }
    
    

    public void setCredentials(String signature, Hashtable _credentials) {
    	VM.log(CLASS, 0, "Setting credentials...");
        CredentialsEntry entry = new CredentialsEntry();
        entry.credentialsWereCachedAt = System.currentTimeMillis();
        
        StringBuffer sb = new StringBuffer();
        String sep = "";
        
        // Each key and value is URL-encoded and joined with '=', and the pairs are joined with '|'
        // in the Hashtable's enumeration order, so two pairs give the form k1=v1|k2=v2.
        for (Enumeration e = _credentials.keys(); e.hasMoreElements(); ) {
            String key = (String)e.nextElement();

            sb.append(sep);
            sb.append(CMUrlHelper.encodeUrl(key));
            sb.append('=');
            
            String value = (String)_credentials.get(key);
            sb.append(CMUrlHelper.encodeUrl(value));
            
            sep = "|";
        }
        
        entry.serializedCredentials = sb.toString();                
        // Replaces any earlier entry for the same signature and restarts its cache time.
        credentials.put(signature, entry);
        VM.log(CLASS, 0, "cached credentials for '" + signature + "'");
    }

    public Hashtable getCredentials(String signature, boolean respectCacheDuration) {
        CredentialsEntry entry = (CredentialsEntry)credentials.get(signature);
        if (entry == null) {
            VM.log(CLASS, 0, "no cached credentials for '" + signature + "'");
            return null;
        }
        
        // Multiplying by 1000L keeps the sum in long arithmetic; with a 300 s duration, an entry
        // cached at T expires at T + 300000 ms.
        long expiry = entry.credentialsWereCachedAt + (this.credentialCacheDurationSeconds * 1000L);
        
        // With respectCacheDuration false, an expired entry is still returned.
        if (respectCacheDuration && expiry < System.currentTimeMillis()) {
            VM.log(CLASS, 0, "credentials expired for '" + signature + "'");
            return null;
        }
        
        // Reverses setCredentials by splitting on '|' and then each piece on '='. A piece without
        // '=' becomes a key with an empty value, and a piece that splits into more than two parts
        // is skipped.
        String[] pairs = CMStringHelper.split(entry.serializedCredentials, '|', true);
        Hashtable credentials = new Hashtable();
        
        if(pairs != null) {
            for(int i = 0; i < pairs.length; i++)
            {
                String[] keyValue = CMStringHelper.split(pairs[i], '=', true);
                if(keyValue != null && keyValue.length == 1) { // no equals, no value
                    credentials.put(CMUrlHelper.decodeUrl(keyValue[0]), "");
                }
                else if(keyValue != null && keyValue.length == 2) {
                    credentials.put(
                        CMUrlHelper.decodeUrl(keyValue[0]),
                        keyValue[1] == null 
                            ? "" 
                            : CMUrlHelper.decodeUrl(keyValue[1]));
                }
            }
        }
        
        VM.log(CLASS, 0, "found credentials for '" + signature + "'");
        return credentials;
    }
    
    /**
     * Returns 3 in demo mode, 0 when the passport or the session cookie is missing, 1 when the
     * passport reports an anonymous user, and 2 otherwise.
     */
    public int getAuthenticationState() {
    	if (demo) {
    		return 3;
    	}
    	
        if(passport == null || sessionCookie == null) {
            return 0;
        }

        if(passport.isCurrentUserAnonymous()) {
            return 1;
        }

        return 2;
    }
    
    
    /**
     * Expects an int count followed by that many triples of UTF signature, long cache time and UTF
     * credentials, the layout saveCredentials writes after its leading duration int. Expiry uses
     * the current credentialCacheDurationSeconds, so the duration must be set before this is
     * called.
     */
    public void readCredentials(DataInputStream in) throws IOException {
        int credentialSize = in.readInt();
        // A zero or negative count reads nothing further.
        if(credentialSize <= 0) {
            return;
        }
        
        for(int i = 0; i < credentialSize; i++) 
        {
            String signature = in.readUTF();
            
            CredentialsEntry entry = new CredentialsEntry();
            entry.credentialsWereCachedAt = in.readLong();
            entry.serializedCredentials = in.readUTF();
            // Empty placeholders that saveCredentials wrote for expired entries are read and
            // discarded here, and so are entries that have expired since. With a duration of 0,
            // only entries whose cache time is not yet past are kept.
            if (signature != null && signature.length() > 0 
            		&& entry.serializedCredentials != null && entry.serializedCredentials.length() > 0){
	            long expiry = entry.credentialsWereCachedAt + (this.credentialCacheDurationSeconds * 1000L);
	            if (expiry >= System.currentTimeMillis()) {
	                this.credentials.put(signature, entry);
	            }
            }
        }
    }

    public void saveCredentials(DataOutputStream out) throws IOException {
        // Layout is the duration int, a count int, then count triples; with a duration of 0 or
        // less the count is written as 0 and no entries follow.
        out.writeInt(getCredentialCacheDuration());
        if(getCredentialCacheDuration() <= 0) {
            out.writeInt(0);
            return;
        }

        // expired entries are written as empty placeholders so the count stays valid
        out.writeInt(credentials.size());
        for (Enumeration e = credentials.keys(); e.hasMoreElements();) 
        {
            String key = (String)e.nextElement();

            CredentialsEntry entry = (CredentialsEntry)credentials.get(key);
            long expiry = entry.credentialsWereCachedAt + (this.credentialCacheDurationSeconds * 1000L);
            // An entry is written only if its expiry is strictly later than now, while
            // readCredentials also keeps an entry whose expiry equals now.
            if (expiry > System.currentTimeMillis()) {
                out.writeUTF(key);
                out.writeLong(entry.credentialsWereCachedAt);
                out.writeUTF(entry.serializedCredentials);
            }
            else {
                out.writeUTF("");
                out.writeLong(0);
                out.writeUTF("");
            }
        }

    }

    public void saveSessionCookie(DataOutputStream out) throws IOException {
        out.writeUTF("mob_session");
        // Writes the cookie name and then its text, or an empty string when there is no session
        // cookie.
        out.writeUTF(sessionCookie == null ? "" : sessionCookie.toString());
    }

    public void saveLeaseDuration(DataOutputStream out) throws IOException {
        out.writeInt(leaseDurationSeconds);
    }


    /**
     * Appends one line such as "CCD 300s; LD 60s; LST 0m;" and, when a session cookie exists, a
     * second line with its text.
     */
    public void dump(StringBuffer sb)
    {
        sb.append(
              "CCD " + getCredentialCacheDuration() + "s; "
            + "LD " + getLeaseDuration() + "s; "
            + "LST " + getLeaseStart() + "m;\n");


        if(sessionCookie != null) {
            sb.append("SC '" + sessionCookie.toString() + "'\n");
        }
    }
}
