package com.norbevia.mobile.cam;

import com.norbevia.ccl4j.util.CCLWeb64;

import java.io.UnsupportedEncodingException;

/**
 * Parses a server-issued passport cookie into version, passport ID, logging, generation and logon
 * flags; with no usable input every field keeps its default and the passport ID stays null.
 */
public final class CAMCookie
{
	public static final String DELIMITER= ";";
    
    // String representation of flag set
    protected static final String FLAG_SET = "1";
    protected static final String FLAG_NOT_SET = "0";

    private static final int PID_HEADER_SIZE = 4;
    private static final int PID_HEADER_NAMESPACES_CONFIGURED_FLAG_START = 0;
    private static final int PID_HEADER_NAMESPACES_CONFIGURED_FLAG_END = PID_HEADER_NAMESPACES_CONFIGURED_FLAG_START + 1; 
        
    private static final int PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_START = 1;
    private static final int PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_END = PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_START + 1;
    
    private static final int PID_HEADER_NAMED_USER_FLAG_START = 2;
    private static final int PID_HEADER_NAMED_USER_FLAG_END = PID_HEADER_NAMED_USER_FLAG_START + 1;
    
    private static final int COOKIE_VERSION_POSITION = 0;
    private static final int COOKIE_PASSPORT_ID_POSITION = 1;
    private static final int COOKIE_LOGGING_ENABLED_POSITION = 2;
    private static final int COOKIE_PASSPORT_GENERATION_POSITION = 3;
    private static final int COOKIE_CAN_CALL_LOGON_POSITION = 4;
    
    private int version = 0;
    private String action = null;
    private String passportID;
    private boolean loggingEnabled = true;
    private int generation = 0;
    private boolean canUserLogon = true;

    /**
     * Create a CAM Cookie from the raw values
     * 
     * @param theCookieValue The cookie string constructed by the server
     */
    public CAMCookie(String theCookieValue)
    {
    	passportID = null;
    	
    	// Values of PID_HEADER_SIZE characters or fewer are ignored, which also guarantees
    	// charAt(3) below is in range.
    	if (theCookieValue== null || theCookieValue.length()<=PID_HEADER_SIZE)
    	{
    		return;
    	}
    	else
    	{
    		int startPos=0;
        	
	    	// Passports come in two formats, so check whether this is
	    	// a plain or an encoded passport.
	    	
	    	if (theCookieValue.charAt(3) == ':')
	    	{        	
	    		// Plain passport
	    		passportID = theCookieValue;
	    		// A plain passport carries no fields, so generation is fixed at 1 and the other
	    		// fields keep their defaults.
	    		generation = 1;
	    		return;
	    	}
	    	else
	    	{
	    		
	    		// Encoded passport: delimited fields	    		
	    		String decodedCookieValue; 
	    		String substring = null;
	    		int tokenLocation = -1;
	    		int elementNumber = 0;
	    		try
	    		{
		    		// A value that fails to decode is treated as an empty payload, so no fields
		    		// are parsed and passportID stays null.
		    		byte[] decodedCookieBytes = CCLWeb64.decode(theCookieValue);
		    		decodedCookieValue = new String(decodedCookieBytes,"UTF-8"); 
	    		}
	    		catch (IllegalArgumentException ce)
	    		{
	    			decodedCookieValue = "";
	    		}
	    		catch (UnsupportedEncodingException ue)
	    		{
	    			decodedCookieValue = "";
	    		}	    		
	    		
	    		// Only fields ending with a delimiter are read; text after the last ';' is
	    		// dropped, so "2;abc;1;" yields version 2, ID "abc" and logging on.
	    		tokenLocation = decodedCookieValue.indexOf(DELIMITER,startPos);
	    		while((tokenLocation != -1) && (startPos<decodedCookieValue.length()))
	    		{
	    			tokenLocation = decodedCookieValue.indexOf(DELIMITER,startPos);
	    			// There is a field
	    			substring = decodedCookieValue.substring(startPos,tokenLocation);
	    			startPos = tokenLocation+DELIMITER.length();
	    			
	    			switch (elementNumber)
	    			{
	    				case COOKIE_VERSION_POSITION:
	    					 // A non-numeric version or generation field throws
	    					 // NumberFormatException out of the constructor.
	    					 version = Integer.valueOf(substring).intValue(); 
	    					 break;
	    				case COOKIE_PASSPORT_ID_POSITION:
	    					 passportID = substring;
	    					 break;
	    				case COOKIE_LOGGING_ENABLED_POSITION:
	    					 // Any value other than "1" counts as disabled, including an empty
	    					 // field.
	    					 loggingEnabled = (substring.equals(FLAG_SET)?true:false);
	    					 break;
	    				case COOKIE_PASSPORT_GENERATION_POSITION:
	    					 generation = Integer.valueOf(substring).intValue();
	    					 break;
	    				case COOKIE_CAN_CALL_LOGON_POSITION:
	    					 canUserLogon = (substring.equals(FLAG_SET)?true:false);
	    					 break;
	    			}
	    			// Fields past position 4 are counted but ignored.
	    			elementNumber++;
	    		}
	    		action = null;	      
	    	}
    	}
    }
 
    /**
     * The first character of the passport ID is the namespaces flag; IDs no longer than
     * PID_HEADER_SIZE report false.
     */
    public boolean areCamNamespacesConfigured()
    {         
        boolean retval = false;
        
        if ((getPassportID() != null) && (getPassportID().length() > PID_HEADER_SIZE))
        {
            String flagBit = getPassportID().substring(PID_HEADER_NAMESPACES_CONFIGURED_FLAG_START,PID_HEADER_NAMESPACES_CONFIGURED_FLAG_END);
            
            if(flagBit.equals(CAMCookie.FLAG_SET))
            {
                retval = true;
            }
            else
            {
                retval = false;
            }
        }
        return retval;  
    }    

    /**
     * Determine from the passport if the user is allowed to execute the logon
     * method.
     * This flag is simply a convenience that can be added to the cookie 
     * simplifying the client.
     * 
     * @return boolean true if it is allowed, false otherwise
     */
    public boolean canCurrentUserCallLogon()
    {
    	return canUserLogon;
    }
    
    protected String getAction()
    {
    	return action;
    }

    public int getPassportGeneration()
    {
    	return generation;
    }
    
    public String  getPassportID()
    {
    	return passportID;
    }
  
    protected int getVersion()
    {
    	return version;
    }
    
    /**
     * The second character of the passport ID is the anonymous-configured flag, read the same way
     * as the namespaces flag.
     */
    public boolean isCamConfiguredForAnonymous()
    {      
        boolean retval = false;
        
        if ((getPassportID() != null) && (getPassportID().length() > PID_HEADER_SIZE))
        {
            String flagBit = getPassportID().substring(PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_START,PID_HEADER_ANONYMOUS_CONFIGURED_FLAG_END);
            
            if(flagBit.equals(CAMCookie.FLAG_SET))
            {
                retval = true;
            }
            else
            {
                retval = false;
            }
        }
        return retval;  
    }
    /**
     * Check to see if the anonymous bit has been set on the passport
     * @return The anonymous flag's status
     */
    public boolean isCurrentUserAnonymous()
    {        
        boolean retval = false;
        
        // The third character is a named-user flag, so the result is inverted: "1" means not
        // anonymous. A missing or short ID returns false rather than true.
        if ((getPassportID() != null) && (getPassportID().length() > PID_HEADER_SIZE))
        {
            String flagBit = getPassportID().substring(PID_HEADER_NAMED_USER_FLAG_START,PID_HEADER_NAMED_USER_FLAG_END);
            
            if(flagBit.equals(CAMCookie.FLAG_SET))
            {
                retval = false;
            }
            else
            {
                retval = true;
            }
        }
        return retval;  
    }    
    public boolean isLoggingEnabled()
    {
    	return loggingEnabled;
    }
    
    /**
     * Evaluates the BI passport (aka the CAM Cookie) to determine whether an
     * anonymous logon is supported in CAM secured BI
     * 
     * @param passport
     *            The CAM/BI passport
     * @return <HR ALIGN="left"> <B>What shall be true on entry:</B>
     *         <UL>
     *         <LI>passport is a valid String. If passport == null, then
     *         <B>false</B> is returned immediately.
     *         </UL>
     *         <HR ALIGN="left"> <B>What shall be true on exit:</B>
     *         <UL>
     *         <LI><B>true</B> is returned if <b>passport</b> indicates that
     *         anonymous logon is supported.
     *         <LI><B>false</B> is returned otherwise.
     *         <LI>The criteria for determining whether anonymous is available
     *         is <b>CAMCookie.isCamConfiguredForAnonymous()</b>.
     *         </UL>
     */
    public static boolean isAnonymousAvailable(String passport)
    {
        if (passport == null)
        {
            return false;
        }
        
        // Builds a throwaway cookie only to read the header flag; nothing is kept.
        CAMCookie cookie = new CAMCookie(passport);
        return cookie.isCamConfiguredForAnonymous();
    }

    /**
     * Determines whether the CamCookie (aka BI Passport) was generated by an anonymous logon.
     * 
     * @param passport The original CAM/BI passport returned to the Mobile Client during
     * the CAM logon workflow.
     * @return	  <HR ALIGN="left"> <B>What shall be true on entry:</B>
     * <UL>
     * <LI>passport is a valid String. If passport == null, then <B>false</B>
     * is returned immediately.
     * </UL>
     * <HR ALIGN="left"> <B>What shall be true on exit:</B>
     * <UL>
     * <LI><B>true</B> is returned if <b>passport</b> indicates that logon was anonymous.
     * <LI><B>false</B> is returned otherwise.
     * <LI> The criteria for determining whether the User is anonymous is <b>CAMCookie.isCurrentUserAnonymous()</b>.
     * </UL>     
     */
    public static boolean isAnonymous(String passport)
    {
        if (passport == null)
        {
            return false;
        }
        
        CAMCookie cookie = new CAMCookie(passport);
        return  cookie.isCurrentUserAnonymous();
    }
}
