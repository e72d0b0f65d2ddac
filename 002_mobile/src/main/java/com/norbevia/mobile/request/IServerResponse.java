package com.norbevia.mobile.request;

import com.norbevia.mobile.cam.CAMCookie;
import com.norbevia.mobile.common.CMException;

import java.io.InputStream;

public abstract class IServerResponse {
    public static int NUMBER_OF_BYTES_TO_PEEK_IN_RESPONSE = 512;
    private CAMCookie cookie;

    /**
     * Checks if is the cam is configured for anonymous.
     *
     * @return the true, if is anonymous enabled.
     */
    public boolean isAnonymousEnabled() {
        // There is no cookie until findAndStoreCAMCookie finds a non-empty passport, so before
        // that this always reports false.
        if (cookie != null) {
            return cookie.isCamConfiguredForAnonymous();
        }

        return false;
    }

    /**
     * Only the first cookie that contains cam_passport= is used, even if its value is empty. Null
     * entries are skipped, but a null array throws.
     */
    protected void findAndStoreCAMCookie(final String[] cookies) {
        String cookieHeader;
        int endOfPassport;
        /* find the cam cookie */
        for (int i = 0; i < cookies.length; ++i) {
            if (cookies[i] != null && cookies[i].indexOf("cam_passport=") != -1) {
                // The value runs up to the first ';' or to the end of the string. For
                // "cam_passport=abc; path=/" that gives "abc".
                endOfPassport = cookies[i].indexOf(';');
                if (endOfPassport == -1) {
                    endOfPassport = cookies[i].length();
                }
                // The substring starts right after the name's length, so this assumes the cookie
                // string begins with "cam_passport=". If the name appears later in the string, the
                // extracted text is shifted.
                cookieHeader = cookies[i].substring("cam_passport=".length(), endOfPassport);

                // An empty passport leaves any previously stored cookie in place.
                if (cookieHeader.length() > 0) {
                    cookie = new CAMCookie(cookieHeader);
                }
                break;
            }
        }
    }

    /**
     * Gets the response code.
     * 
     * @return the response code
     * @throws CMException thrown if reading the response code fails
     */
    public abstract int getResponseCode() throws CMException;
	
    /**
     * Reads the response and checks whether response body contains the string
     * signature.
     * 
     * @param signature the signature to look for
     * @return true if the response body contains the signature
     * @throws CMException thrown if reading the response fails
     */
    public abstract boolean responseBodyContains(String signature) throws CMException;
    
    /**
     * Gets an input stream to read the response content.
     * 
     * @return the input stream
     * @throws CMException thrown if reading the stream fails
     */
    public abstract InputStream getInputStream() throws CMException;
    
    /**
     * Gets the cookies from the response.
     * 
     * @return the cookies
     */
    public abstract String[] getCookies();
    
    /**
     * Gets the content type.
     * 
     * @return the content type
     * @throws CMException thrown if reading the content type fails
     */
    public abstract String getContentType() throws CMException;
    
    /**
     * Gets the content length.
     * 
     * @return the content length
     * @throws CMException thrown if reading the content length fails
     */
    public abstract int getContentLength() throws CMException;
    
    /**
     * Gets the authentication domain in the realm
     * @return the domain, null if the domain could not be retrieved
     */
    public abstract String getAuthenticationDomain();
    
    /**
     * Gets a header
     * @param headerField the header field
     * @return the value, or null if missing
     * @throws CMException
     */
    public abstract String getHeader(String headerField) throws CMException;
    
    /**
     * Closes the response - releases resources, etc.
     * 
     * @throws CMException thrown if closing fails - client is free to ignore
     */
    public abstract void close() throws CMException;

}
