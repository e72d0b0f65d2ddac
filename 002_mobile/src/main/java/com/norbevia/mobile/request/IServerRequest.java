package com.norbevia.mobile.request;

import com.norbevia.mobile.cam.CAMCookie;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.ILogger;
import com.norbevia.mobile.task.ICancellable;
import com.norbevia.mobile.vm.VMOptions;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class IServerRequest implements ICancellable
{
    public IServerRequest(int requestType, URI uri)
    {
        this.requestType = requestType;
        this.uri = uri;
    }

    public void setRequestMethod(int requestType)
    {
        this.requestType = requestType;
    }

    public int getRequestMethod()           {   return requestType;                                                       }

    /**
     * Both are false until setHeader has parsed a CAM passport cookie.
     */
    public boolean isAnonymousEnabled()     {   return (cookie != null) ? cookie.isCamConfiguredForAnonymous() : false;   }
    public boolean hasSession()             {   return cookie != null;                                                    }

    public URI getUri()                     {   return uri;                                                               }

    public void setArgument(String key, String value) throws CMException
    {
        contents.put(key, value);
    }


    public void setArgument(String key, int value) throws CMException
    {
        contents.put(key, Integer.toString(value));
    }


    public String getArgument(String key) throws CMException
    {
        return (String) contents.get(key);
    }

    public void removeArgument(String key) throws CMException
    {
        contents.remove(key);
    }

    /**
     * An empty or null value removes the header. A Cookie header holding mob_session and a
     * non-empty cam_passport also sets the session cookie and rewrites the passport in quotes, once.
     */
    public void setHeader(String header, String value) throws CMException {
        if (value == null || value.length() == 0)
            headers.remove(header);
        else {
            if (header.equalsIgnoreCase("cookie")) {

                // Look for the CAM passport cookie

                int i = value.indexOf("cam_passport=");
                if (value.indexOf("mob_session") >= 0 && i >= 0)
                {
                    // Find where the cookie ends

                    int j = value.indexOf(';', i);

                    // Extract the cookie value so we can generate a cookie object from it

                    String passport = j >= 0
                            ? value.substring(i + "cam_passport=".length(), j)
                            : value.substring(i + "cam_passport=".length());
                    if (passport.length() > 0) {
                        cookie = new CAMCookie(passport);

                        // Take the value and put it in a quoted string and put it back into the header,
                        // unless it is quoted already (a header handed on from another request)

                        if (passport.charAt(0) != '"')
                            value = value.substring(0, i + "cam_passport=".length()) + "\"" + passport + "\";"+ (j >= 0 ? value.substring(j) : "");
                    }
                }
            }
            headers.put(header, value);
        }
    }


    /**
     * Length of the key=value pairs joined by '&', without URL encoding; a null value counts as
     * "null".
     */
    public int getContentLength() {
        StringBuffer buffer = new StringBuffer();
        boolean first = true;
        for (Enumeration keyEnum = contents.keys(); keyEnum.hasMoreElements(); ) {
            String key = (String)keyEnum.nextElement();
            String value = (String)contents.get(key);
            if (first)
                first = false;
            else
                buffer.append('&');
            buffer.append(key);
            buffer.append('=');
            buffer.append(value);
        }
        return buffer.toString().length();
    }


    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("RIM server request ");
        sb.append("URL '");
        sb.append(uri.toString());
        sb.append("', content ");

        sb.append("[");
        String sep = "";
        for (Enumeration keyEnum = contents.keys(); keyEnum.hasMoreElements(); ) {
            String key = (String) (keyEnum.nextElement());
            String value = (String) (contents.get(key));
            sb.append(sep);
            sb.append(key);
            sb.append("=");
            if (value != null)
                sb.append(value);
            sep = ", ";
        }
        sb.append("]");

        sb.append("', headers ");
        sb.append("[");
        sep = "";
        for (Enumeration keyEnum = headers.keys(); keyEnum.hasMoreElements(); ) {
            String key = (String) (keyEnum.nextElement());
            String value = (String) (headers.get(key));
            sb.append(sep);
            sb.append(key);
            sb.append("=");
            if (value != null)
                sb.append(value);
            sep = ", ";
        }
        sb.append("]");

        return sb.toString();
    }


    /**
     * An exact copy of the request is made and a new request object is
     * constructed and returned.
     *
     * @return A new request object that looks exactly like this request.
     */

    public IServerRequest copy() throws CMException {
        IServerRequest copy = create(requestType, uri);
        for (Enumeration keyEnum = contents.keys(); keyEnum.hasMoreElements(); ) {
            String key = (String) (keyEnum.nextElement());
            String value = (String) (contents.get(key));
            copy.contents.put(key, value);
        }

        for (Enumeration en = headers.keys(); en.hasMoreElements(); ) {
            String key = (String)en.nextElement();
            String value = (String)headers.get(key);
            copy.headers.put(key, value);
        }
        copy.cookie = cookie;

        return copy;
    }


    /**
     * Generate a copy of this request object.
     *
     * @param originalUri The URI for the new request. Unless <code>DO_NOT_MOVE_QUERY_INTO_BODY</code> is set, its query
     * arguments are moved into the new request's arguments.
     *
     * @param flags The following bits determine what is then copied into the new request object: <code>COPY_XXX</code>.
     *
     * @see {@link #COPY_HEADERS}
     * @see {@link #COPY_BODY}
     * @see {@link #DO_NOT_MOVE_QUERY_INTO_BODY}
     */

    public IServerRequest copy(URI originalUri, int flags) throws CMException {

        // Use a copy of the provided URI so that the caller's URI is not modified below

        URI uri = originalUri.copy();
        // Unless told otherwise, the query is stripped from the new URI and its pairs become
        // arguments; pairs with no '=' or an empty key are dropped.
        if ((flags & IServerRequest.DO_NOT_MOVE_QUERY_INTO_BODY) == 0)
            uri.setQuery("");
        IServerRequest copy = create(requestType, uri);

        // If there was an argument string on the URL and we haven't been asked to not preserve it, add it into this request

        if ((flags & IServerRequest.DO_NOT_MOVE_QUERY_INTO_BODY) == 0) {
            String query = originalUri.getQuery();
            if (query != null && query.length() > 0) {
                String args[] = CMStringHelper.split(query, '&', false);
                for (int i = 0; i < args.length; i++) {
                    int pos = args[i].indexOf('=');
                    if (pos > 0)
                        copy.setArgument(args[i].substring(0, pos), args[i].substring(pos + 1, args[i].length()));
                }
            }
        }

        // Body arguments are copied after the query pairs, so they win when a key appears in both.
        if ((flags & IServerRequest.COPY_BODY) != 0) {
            for (Enumeration keyEnum = contents.keys(); keyEnum.hasMoreElements(); ) {
                String key = (String) (keyEnum.nextElement());
                String value = (String) (contents.get(key));
                copy.contents.put(key, value);
            }
        }

        if ((flags & IServerRequest.COPY_HEADERS) != 0) {
            for (Enumeration en = headers.keys(); en.hasMoreElements(); ) {
                String key = (String)en.nextElement();
                String value = (String)headers.get(key);
                copy.headers.put(key, value);
            }
            copy.cookie = cookie;
        }

        return copy;
    }


    protected abstract IServerRequest create(int requestType, URI uri)
          throws CMException;


    public abstract IServerResponse execute(VMOptions options, ILogger logger)
          throws CMException;


    // Internally we store the content as a hashtable.

    protected URI uri;
    protected int requestType;

    protected final Hashtable contents = new Hashtable();
    protected final Hashtable headers  = new Hashtable();

    private CAMCookie cookie;

    public static final String COOKIE = "Cookie";
    public static final String AUTHORIZATION = "Authorization";

    private static final Class CLASS = IServerRequest.class;


    /**
     * Bit flags for copy(URI, int); combine them with '|'.
     */
    public final static int COPY_HEADERS            = 1 << 0;
    public final static int COPY_BODY               = 1 << 1;
    public final static int DO_NOT_MOVE_QUERY_INTO_BODY = 1 << 2;    // Keep the query in the URI instead of moving it into the arguments

    public final static int COPY_HEADERS_AND_BODY   = COPY_HEADERS | COPY_BODY;
}
