package com.norbevia.mobile.standardedition;

import java.io.FilterInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpMethod;

/**
 * Reads the response body of an executed HttpClient method; closing the stream gives the
 * method's connection back to its manager.
 */
public class HttpClientInputStream extends FilterInputStream
{
    private final HttpMethod m_method;

    public HttpClientInputStream(HttpMethod method) throws IOException
    {
        // The method must already be executed. Its body stream is taken once, here.
        super(method.getResponseBodyAsStream());
        m_method = method;
    }

    /**
     * The method the stream reads from, e.g. for the URI the request finally went to.
     */
    public HttpMethod getHttpMethod()
    {
        // Exposed so callers can read headers or status after the body is read.
        return m_method;
    }

    /**
     * The connection is released even when closing the body fails.
     */
    @Override
    public void close() throws IOException
    {
        try
        {
            super.close();
        }
        finally
        {
            m_method.releaseConnection();
        }
    }
}
