/*
 * Represents a server response that carries only a status code. Every header, cookie, type and
 * body query returns an empty, zero or false result, and close does nothing, so only
 * getResponseCode reports anything.
 */
package com.norbevia.mobile.request;

import com.norbevia.mobile.common.CMException;

import java.io.InputStream;

public class DummyServerResponse extends IServerResponse {

    public DummyServerResponse(int responseCode) {
        this.responseCode = responseCode;
    }

    public void close() throws CMException {
    }

    public String getAuthenticationDomain() {
        return "";
    }

    public int getContentLength() throws CMException {
        return 0;
    }

    public String getContentType() throws CMException {
        return "";
    }

    public String[] getCookies() {
        return new String[0];
    }

    public String getHeader(String header)
            throws CMException {
        return "";
    }

    /**
     * The body stream is null, so a caller that reads the body must check for null first.
     */
    public InputStream getInputStream() throws CMException {
        return null;
    }

    public int getResponseCode() throws CMException {
        return responseCode;
    }

    public boolean responseBodyContains(String str) throws CMException {
        return false;
    }

    private final int responseCode;
}
