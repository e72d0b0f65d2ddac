package com.norbevia.mobile.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Factory interface for creating input streams.
 */
public interface IInputStreamFactory
{
    /**
     * Opens an input stream given a a URL and an HTTP method.
     * 
     * @param formattedURL the full URL for opening the stream.
     * @param method the HTTP method to use. See IHTTPConnection for the list. If using a URL which is not HTTP(s) based, it is acceptable for 
     * 	 this method to ignore the method parameter.
     * @param headers the HTTP headers to send. If using a URL which is not HTTP(s) based, it is acceptable for this method to ignore this parameter.
     * @param postData key-value pairs to send. If using a URL which is not HTTP(s) based, it is acceptable for this method to ignore this parameter.
     * @param cookieCallback the ICookieCallback to use for reading and writing cookies. 
     * @param httpListener an optional IHTTPListener to assist in decoding HTTP requests. This may be omitted (null, passed in in) if connecting 
     * 	 to a content source not using an RFC-compliant HTTP protocol. Cookie handling should be done via the cookieCallback parameter instead.
     * @return either the input stream or an IHTTPInputStream. The implementation of this method must not read any
     * 	 compressed input.
     * @throws IOException
     */
    public InputStream create(String formattedURL, String method, Hashtable<String, String> headers, Hashtable postData, ICookieCallback cookieCallback, IHTTPListener httpListener) throws IOException;

    /**
     * Sends a request to the server that will cause the given connection to become ready immediately for reading. This is useful if the TCP connection needs to be left open 
     * for use with later requests, and the request doesn't really need to go to the target server. The response to this request must be ignored.
     * 
     * @param formattedURL The formatted URL used to identify the host.
     * @param headers A map of headers.
     * @param httpListener An IHTTPListener, which will be notified of important events. Can be null.
     */
    public void fetchHeaders(String formattedURL, Hashtable<String, String> headers, IHTTPListener httpListener);

    /**
     * Slurps an input stream in its entirety.
     * 
     * @param in the input stream whose content should be read into a byte array.
     * @return the fully read input stream.
     * @throws IOException if anything goes wrong, but most importantly if an HTTP status code other than
     * 	 HTTP_OK is detected.
     */
    public byte[] slurp(InputStream in) throws IOException;
    
    /**
     * Slurps an URL in its entirety.
     * 
     * @param url the URL to slurp
     * @param method String representing the http method to use.
     * @param headers Map with the keys as the header names and values as the header values.
     * @param postData key-value pairs to send as postData.
     * @return the fully read URL.
     * @throws IOException if anything goes wrong, but most importantly if an HTTP status code other than
     * 	 HTTP_OK is detected.
     */
    public byte[] slurp(String url, String method, Hashtable<String, String> headers, Hashtable postData) throws IOException;
}
