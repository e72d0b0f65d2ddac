// Stand-in for the dispatcher SDK class com.norbevia.pogo.http.ServerConnection: one HTTP POST of a bus request to a dispatcher (commons-httpclient 3.1) and access to its reply.
package com.norbevia.pogo.http;

import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.http.mime.MIMEPartParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;

public class ServerConnection
{
    /**
     * Header that carries the request context given to sendRequest (e.g. the node the request is
     * meant for).
     */
    public static final String REQUEST_CONTEXT_HEADER = "X-Request-Context";

    private static final MultiThreadedHttpConnectionManager CONNECTIONS = new MultiThreadedHttpConnectionManager();
    private static final HttpClient CLIENT;
    static {
        CONNECTIONS.getParams().setDefaultMaxConnectionsPerHost(20);
        CONNECTIONS.getParams().setMaxTotalConnections(40);
        CLIENT = new HttpClient(CONNECTIONS);
    }

    private final String url;
    private final List<Header> requestHeaders = new ArrayList<Header>();
    private String requestContentType;
    private MsgBodyGenerator bodySource;
    private boolean autoRetry = true;
    private boolean badInputStream;
    private PostMethod method;
    private InputStream responseStream;
    private String boundary;

    public ServerConnection(String url)
    {
        this.url = url;
    }

    public void addRequestHeader(String name, String value)
    {
        requestHeaders.add(new Header(name, value));
    }

    public void setRequestContentType(String contentType)
    {
        requestContentType = contentType;
    }

    public void setRequestBodySource(MsgBodyGenerator generator)
    {
        bodySource = generator;
    }

    /**
     * Whether a request that failed to go out is sent again (up to three times), provided the
     * body generator can rewind.
     */
    public void setAutoRetry(boolean autoRetry)
    {
        this.autoRetry = autoRetry;
    }

    /**
     * POSTs the body from the body source to the dispatcher and reads the status line and
     * headers of the reply; the body is then read through getInputStream or iterator.
     *
     * @param requestContext sent in the X-Request-Context header when not null or empty
     * @return the HTTP status code
     */
    public int sendRequest(String requestContext) throws IOException
    {
        method = new PostMethod(url);
        for (Header h : requestHeaders) {
            method.setRequestHeader(h.getName(), h.getValue());
        }
        if (requestContext != null && requestContext.length() > 0) {
            method.setRequestHeader(REQUEST_CONTEXT_HEADER, requestContext);
        }
        method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(autoRetry ? 3 : 0, false));
        final MsgBodyGenerator generator = bodySource;
        method.setRequestEntity(new RequestEntity() {
            public boolean isRepeatable()
            {
                return generator.rewind();
            }

            public void writeRequest(OutputStream out) throws IOException
            {
                generator.writeBody(out);
            }

            public long getContentLength()
            {
                return -1;
            }

            public String getContentType()
            {
                return requestContentType;
            }
        });
        return CLIENT.executeMethod(method);
    }

    public String getStatusText()
    {
        return method.getStatusText();
    }

    public Header[] getResponseHeaders()
    {
        return method.getResponseHeaders();
    }

    public String getResponseContentType()
    {
        Header h = method.getResponseHeader("Content-Type");
        return h == null ? null : h.getValue();
    }

    public boolean isMultiPart()
    {
        String type = getResponseContentType();
        return type != null && type.toLowerCase().startsWith("multipart/") && MIMEPartParser.getBoundaryFromContentType(type) != null;
    }

    public String getMultiPartBoundary()
    {
        return isMultiPart() ? MIMEPartParser.getBoundaryFromContentType(getResponseContentType()) : null;
    }

    /**
     * The reply body (null when the reply has none).
     */
    public InputStream getInputStream() throws IOException
    {
        if (responseStream == null) {
            responseStream = method.getResponseBodyAsStream();
        }
        return responseStream;
    }

    /**
     * The parts of a multipart reply, each a MimeParseInputStream starting with its part headers.
     */
    public Iterator iterator() throws IOException
    {
        return new MIMEPartParser(getInputStream(), getMultiPartBoundary());
    }

    /**
     * Marks the reply stream as unusable, so release closes the connection instead of keeping it
     * for reuse.
     */
    public void setBadInputStream()
    {
        badInputStream = true;
    }

    public void release()
    {
        if (method != null) {
            if (badInputStream) {
                method.abort();
            }
            method.releaseConnection();
        }
    }
}
