package com.norbevia.mobile.standardedition;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.ICookieCallback;
import com.norbevia.mobile.common.IHTTPListener;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.HeadMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

public class InputStreamFactory implements IInputStreamFactory
{
    private static final Class CLASS = InputStreamFactory.class;
    private static final Pattern dotdotP = Pattern.compile("/\\.\\./");
    /**
     * Matches one "segment/../" pair and keeps the text before and after it: "/a/b/../c" gives
     * group 1 "/a/" and group 3 "c", so the result is "/a/c".
     */
    private static final Pattern clean = Pattern.compile("^(.*?/)([^/]*?/\\.\\./)(.*?)$");
    private final CAMFactory camFactory;
    private int proxyPort;
    private String proxyHost;
    private URL m_dispatcherURL;
    private URL m_gatewayURL;
    
    HttpClientInputStreamFactory httpClientISF;

    public InputStreamFactory(CAMFactory camFactory, String dispatcherURL, String gatewayURL) throws MalformedURLException
    {
        m_dispatcherURL = new URL(dispatcherURL);
        m_gatewayURL = new URL(gatewayURL);

        if (camFactory != null)
        {
            this.camFactory = camFactory;
            VM.log(CLASS, 0, "camFactory set");
        }
        else
        {
            this.camFactory = null;
        }

        // commons http client
        httpClientISF = new HttpClientInputStreamFactory();

        try
        {
            proxyHost = System.getProperty("http.proxyHost");
            // A non-numeric port throws, and the exception is caught below, so proxyPort keeps its
            // default of 0. The default "-1" and that 0 both leave the proxy off, because it is
            // only set when the port is above 0.
            proxyPort = Integer.parseInt(System.getProperty("http.proxyPort", "-1"));
        }
        catch (Exception t)
        {
            VM.log(CLASS, 0, "Cannot read System Properties to configure proxy host for httpclient.");
        }
    }

    /**
     * Removes one "x/../" pair per call and recurses until no "/../" is left. "/a/b/c/../../d"
     * becomes "/a/b/../d" and then "/a/d". A "/../" with no segment before it does not match
     * clean, so the path is returned unchanged.
     */
    private static String relative2Absolute(String path)
    {
        if (dotdotP.matcher(path).find())
        {
            Matcher m = clean.matcher(path);
            if (m.matches())
            {
                return relative2Absolute(m.group(1) + m.group(3));
            }
            else
            {
                return path;
            }
        }
        else
        {
            return path;
        }
    }

    // obtain the headers from the specified url
    public void fetchHeaders(String url, Hashtable<String, String> norbeviaCookies, IHTTPListener listener)
    {
        try
        {
            // A malformed URL is rethrown unchecked, because the method declares no checked
            // exceptions.
            httpClientISF.fetchHeaders(new URL(url), norbeviaCookies, listener);
        }
        catch (MalformedURLException mfe)
        {
            throw new RuntimeException(mfe.getMessage(), mfe);
        }
    }

    @Override
    public InputStream create(String url, String parentPath, Hashtable<String, String> norbeviaCookies, Hashtable formFields, ICookieCallback cookieCallback, IHTTPListener listener) throws IOException
    {
        // empty form fields are meaningless
        if (formFields != null && formFields.size() == 0)
        {
            formFields = null;
        }
        
        Exception e = new Exception();
        e.fillInStackTrace();
        
        VM.log(CLASS, 0, "getting: " + url);
        
        URL u = new URL(url);
        
        // A file URL is read straight from disk, so no HTTP client or cookies are involved.
        if (u.getProtocol().equals("file"))
            return new FileInputStream(u.getFile());
        
        return httpClientISF.create(u, parentPath, norbeviaCookies, formFields, cookieCallback, listener);
    }

    public static String prepareUrl(URL u) throws MalformedURLException, URIException, URISyntaxException, UnsupportedEncodingException
    {
        // Decode the path to avoid the situation that the original path is already encoded, and the method performed below does recoding.
        // The query is not decoded, so that encoded reserved characters in its values are preserved.
        String decodedPath = URLDecoder.decode(u.getPath(), "UTF-8");
        // constructor performs character encoding as required by RFC2396
        URI uri = new URI(u.getProtocol(), null, u.getHost(), u.getPort(), decodedPath, null, null);
        // toASCIIString also escapes non-ASCII characters, so the result can be used directly as
        // an HTTP request line.
        String result = uri.toASCIIString();
        // The query and fragment only get their illegal characters quoted; the constructor also
        // quotes every '%', so the escapes already there are put back.
        if (u.getQuery() != null || u.getRef() != null)
            result += new URI(null, null, null, -1, null, u.getQuery(), u.getRef()).toASCIIString().replace("%25", "%");
        return result;
    }

    public byte[] slurp(InputStream in) throws IOException
    {
        return slurpStream(in);
    }

    public static byte[] slurpStream(InputStream in, int sizeEstimate) throws IOException
    {
        // The buffer is at least 8192 bytes, so an estimate of 0 or a negative estimate still
        // works.
        byte[] b = new byte[Math.max(8192, sizeEstimate)];
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int count;
            // Reads until read returns 0 or -1. The stream is closed in every case, including when
            // a read fails.
            while ( (count = in.read(b)) > 0)
                out.write(b, 0, count);
            return out.toByteArray();
        }
        finally
        {
            if (in != null)
                in.close();
        }
    }

    public static byte[] slurpStream(InputStream in) throws IOException
    {
        return slurpStream(in, 0);
    }

    public byte[] slurp(String url, String parentPath, Hashtable<String, String> norbeviaCookies, Hashtable formFields) throws IOException
    {
        InputStream in = null;
        int count = 0;

        try
        {
            if (url.startsWith("file:"))
            {
                URL u = new URL(url);
                File f = new File(u.getFile());
                // The buffer is sized from the file length and filled with a single read.
                byte[] b = new byte[(int) f.length()];
                in = new FileInputStream(f);
                in.read(b);
                return b;
            }

            // Use the input stream provided by the appropriate implementation of the
            // IInputStreamFactory interface
            in = create(url, parentPath, norbeviaCookies, formFields, null, null);

            // The stream comes from create, so a non-200 response other than 404, 401 or 403 has
            // already been turned into an IOException by this point.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] b = new byte[32 * 1024];
            while ((count = in.read(b)) > 0)
                baos.write(b, 0, count);

            return baos.toByteArray();
        }
        catch (IOException ioe)
        {
            VM.log(CLASS, 0, "COULDN'T READ URL: " + url);
            VM.log(CLASS, 0, "Total bytes written: " + count);
            throw ioe;
        }
        finally
        {
            if (in != null)
                in.close();
        }
    }

    /**
     * Logs a cookie, masking the value of cam_passport. It does nothing when logging at level 0 is
     * off or the name is null.
     */
    public static void logCookie(String message, String name, String value)
    {
        // Don't do all this trim work if logging is not enabled.
        if (!VM.wouldLog(CLASS, 0))
            return;

        if (name == null)
            return;

        if (name.equalsIgnoreCase("cam_passport"))
        {
            VM.log(CLASS, 0, message + " - cookie: " + name + " = " + StringUtil.maskPassport(value));
        }
        else
        {
            VM.log(CLASS, 0, message + " - cookie: " + name + " = " + value);
        }

    }

    /**
     * Builds a body of the form "k1=v1&k2=v2" in UTF-8. Entries with null values are skipped, and
     * the "&" separator is only written between entries that are kept. Pairs appear in Hashtable
     * enumeration order, and keys and values are not URL-encoded here.
     */
    public static byte[] form2bytes(Hashtable formFields) throws IOException
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        boolean first = true;

        for (Enumeration keyEnum = formFields.keys(); keyEnum.hasMoreElements();)
        {
            String key = (String) keyEnum.nextElement();
            Object value = formFields.get(key);
            if (value != null)
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    os.write((int) '&');
                }
                os.write(key.getBytes("UTF-8"));
                os.write((int) '=');
                os.write(value.toString().getBytes("UTF-8"));
            }
        }
        os.close();
        byte[] result = os.toByteArray();

        // log parms (if it is going to log)
        if (VM.wouldLog(CLASS, 0))
            for (Enumeration keyEnum = formFields.keys(); keyEnum.hasMoreElements();)
            {
                String key = (String) keyEnum.nextElement();
                String value = CMUrlHelper.decodeUrl((String) formFields.get(key));

                try
                {
                    if (value.startsWith("<") && (!value.startsWith("<!")) && (!value.equals("<NONE>")))
                    {
                        try
                        {
                            VM.log(CLASS, 0, "form2bytes key: " + key + " value:\n" + DOM4JUtil.prettyPrint(value));
                        }
                        catch (Exception e)
                        {
                            VM.log(CLASS, 0, "form2bytes key: " + key + " value:\n" + value);
                        }
                    }
                    else
                        VM.log(CLASS, 0, "form2bytes key: " + key + " value: " + value);
                }
                catch (Exception e)
                {
                    VM.log(CLASS, 0, "form2bytes key: " + key + " value: " + value);
                }
            }

        return result;
    }

    // one HttpClient per thread
    private ThreadLocal httpClient = new ThreadLocal() 
    { 
        @Override
        protected synchronized Object initialValue() 
        { 
            HttpClient sharedHTTPClient = null;

            if ((camFactory) != null) 
            { 
                try 
                { 
                    sharedHTTPClient = camFactory.createHttpClient(); 
                } 
                catch (CAMCryptoException cce) 
                { 
                    throw new RuntimeException(cce.getMessage(), cce); 
                } 
            } 
            else 
            { 
                sharedHTTPClient = new HttpClient(); 
            } 

            sharedHTTPClient.setHttpConnectionManager(new MultiThreadedHttpConnectionManager()); 
            // allow redirects back to a location already visited
            sharedHTTPClient.getParams().setParameter(HttpClientParams.ALLOW_CIRCULAR_REDIRECTS, true);
            // The proxy is only applied when the host property is set and the port parsed as a
            // positive number.
            if ((proxyHost != null) && (proxyPort > 0)) {
            	sharedHTTPClient.getHostConfiguration().setProxy(proxyHost, proxyPort);
            }

            return sharedHTTPClient; 
        } 
    };

    protected final class HttpClientInputStreamFactory
    {
        /**
         *  Returns the HttpClient of the current thread with a fresh state.
         *  
         *  @exception CAMCryptoException
         */
        private HttpClient createHttpClient(URL u) throws CAMCryptoException
        {
            // Resetting the state discards cookies from the thread's previous request, so every
            // request carries only the cookies that insertCookies adds.
            HttpClient theClient = (HttpClient) httpClient.get();
            theClient.setState(new HttpState()); //clear cookies from previous call
            return theClient;
        }

        /**
         * Obtain the headers from the supplied URL and norbeviaCookies.
         * 
         * @param u supplies the target URL
         * @param norbeviaCookies the norbeviaCookies to be used
         * @param listener the listener to receive the headers
         */
        public void fetchHeaders(URL u, Hashtable<String, String> norbeviaCookies, IHTTPListener listener)
        {
            Exception exc = null;
            HeadMethod hm = null;

            try
            {
            	HttpClient hc = createHttpClient(u);
                hm = createHeadMethod(norbeviaCookies, u);

                int resultCode = hc.executeMethod(hm);

                if (listener != null)
                    listener.httpStatus(resultCode);

                communicateResponseHeaders(hm.getResponseHeaders(), listener);
            }
            catch (CAMCryptoException cce)
            {
                exc = cce;
            }
            catch (HttpException hte)
            {
                exc = hte;
            }
            catch (IOException io)
            {
                exc = io;
            }
            catch (URISyntaxException use)
            {
                exc = use;
            }

            if (exc != null)
            {
                if (hm != null)
                    hm.releaseConnection();

                if (listener == null)
                {
                    throw new RuntimeException(exc.getMessage(), exc);
                }
                else
                {
                    listener.onException(exc);
                }
            }
        }
        
        /**
         * Does nothing when the listener is null.
         */
        private void communicateResponseHeaders(Header[] httpHeaders, IHTTPListener listener)
        {
            if (listener != null)
            {
                for (int i = 0; i < httpHeaders.length; i++)
                {
                    listener.onHeader(httpHeaders[i].getName(), httpHeaders[i].getValue());
                }
            }
        }

        /**
         *  Create an InputStream
         *  
         *  @param u the URL to connect to
         *  @param parentPath the parent of the URL to connect to
         *  @param norbeviaCookies a hashtable for storing security cookies
         *  @param formFields
         *  @param cookieCallback callback for cookie updates
         *  @param listener to receive events
         *  @throws java.io.IOException
         *  @return an InputStream on the response
         */
        public InputStream create(URL u, String parentPath, Hashtable<String, String> norbeviaCookies, Hashtable formFields, ICookieCallback cookieCallback, IHTTPListener listener) throws IOException
        {
            if (u.getProtocol().equals("file"))
                return new FileInputStream(u.getFile());

            // GET request - formFields should be empty
            if (formFields == null)
            {
                try
                {
                    // do the GET request
                    HttpClient hc = createHttpClient(u);
                    GetMethod get = createGetRequest(norbeviaCookies, u);
                    try
                    {
                        VM.log(CLASS, 0, "HttpClient getting: " + u);
                        int resultCode = hc.executeMethod(get);
                        VM.log(CLASS, 0, "resultCode: " + resultCode);
                        communicateResponseHeaders(get.getResponseHeaders(), listener);

                        int instruction = 2;
                        if (listener != null)
                            instruction = listener.httpStatus(resultCode);

                        // A 404 is only logged. A 401 or 403 is logged at level 0 and the response
                        // stream is still returned, leaving the outcome to the listener and the
                        // caller. Any other non-200 status reads the error body and throws.
                        if (resultCode != HttpStatus.SC_OK)
                        {
                            if (resultCode == HttpStatus.SC_NOT_FOUND)
                            {
                                VM.log(CLASS, 2, resultCode + " - couldn't access the resource: " + u);
                            }
                            else if ((resultCode != HttpStatus.SC_UNAUTHORIZED) && (resultCode != HttpStatus.SC_FORBIDDEN))
                            {
                                VM.log(CLASS, 3, resultCode + " - didn't get a good response from: " + u);

                                // Try to read the contents of the error response stream.
                                HttpClientInputStream hcin = null;
                                byte[] message = null;
                                try
                                {
                                    VM.log(CLASS, 0, "Reading error response...");
                                    hcin = new HttpClientInputStream(get);
                                    message = slurpStream(hcin);
                                }
                                catch (Exception e)
                                {
                                    VM.log(CLASS, 3, e);
                                }
                                finally
                                {
                                    if(hcin != null)
                                    {
                                        try
                                        {
                                            hcin.close();
                                            VM.log(CLASS, 0, "Done reading error response.");
                                        }
                                        catch (Exception ee)
                                        {
                                            VM.log(CLASS, 3, ee);
                                        }
                                    }

                                }
                                // An empty error body gives an IOException with no message.
                                if (message != null && message.length > 0)
                                {
                                    // simplify the error message where possible
                                    RDSErrorSimplifier simplifier = new RDSErrorSimplifier();
                                    String err = new String(message, "UTF-8");
                                    // The message is only replaced when the simplifier accepts it
                                    // and returns a non-null result.
                                    if (simplifier.canProcess(err))
                                    {
                                        String rv = simplifier.process(err);
                                        if (rv != null)
                                            err = rv;
                                    }
                                    throw new IOException(err);
                                }

                                throw new IOException();
                            }
                            else
                                VM.log(CLASS, 0, resultCode + " - couldn't access the resource: " + u);
                        }

                        // A failure while passing cookies to the callback is logged and does not
                        // fail the request.
                        try
                        {
                            // The updates will be deployed to the CookieJar
                            updateCookies(cookieCallback, hc.getState().getCookies());
                        }
                        catch (Exception e)
                        {
                            VM.log(CLASS, 0, "Updating cookies caused exception: " + e);
                        }
                        return new HttpClientInputStream(get);
                    }
                    // if the exception is not IOException it will be converted to it
                    catch (IOException e)
                    {
                        if (get != null)
                            get.releaseConnection();
                        VM.log(CLASS, 0, "(1) couldn't retrieve URL '" + u.toExternalForm() + "': " + e.getMessage());
                        throw e;
                    }
                    catch (Exception e)
                    {
                        if (get != null)
                            get.releaseConnection();
                        VM.log(CLASS, 0, "(2) couldn't retrieve URL '" + u.toExternalForm() + "': " + e.getMessage());
                        throw new IOException(e.toString());
                    }
                }
                // if the exception is not IOException it will be converted to it
                catch (IOException e)
                {
                    VM.log(CLASS, 0, "(3) couldn't retrieve URL '" + u.toExternalForm() + "': " + e.getMessage());
                    throw e;
                }
                catch (Exception e)
                {
                    VM.log(CLASS, 0, "(4) couldn't retrieve URL '" + u.toExternalForm() + "': " + e.getMessage());
                    throw new IOException(e.toString());
                }
            }

            // POST request - formFields are required
            try
            {
                // do the POST request
                HttpClient hc = createHttpClient(u);
                byte[] formData = form2bytes(formFields);
                PostMethod post = createPostRequest(norbeviaCookies, u);
                post.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
                post.setRequestBody(new ByteArrayInputStream(formData));
                try
                {
                    VM.log(CLASS, 0, "HttpClient getting: " + u);
                    int resultCode = hc.executeMethod(post);

                    int instruction = 2;
                    if (listener != null)
                        instruction = listener.httpStatus(resultCode);

                    // On a redirect status the form data is posted again to each new location. Any
                    // other non-200 status except 404 throws with the response body, or with the
                    // status code when the body is empty.
                    if (resultCode != HttpStatus.SC_OK)
                    {
                        if (resultCode == HttpStatus.SC_NOT_FOUND)
                            VM.log(CLASS, 2, "couldn't load the resource: " + u);
                        else if (isRedirectRequired(resultCode))
                            return redirectPostRequest(u, norbeviaCookies, hc, post, formData, cookieCallback);
                        else
                        {
                            HttpClientInputStream hcin = null;
                            byte[] message = null;

                            try
                            {
                                hcin = new HttpClientInputStream(post);
                                message = slurpStream(hcin);
                            }
                            catch (Exception e)
                            {
                                VM.log(CLASS, 3, e);
                            }
                            finally
                            {
                                if(hcin != null)
                                {
                                    try
                                    {
                                        hcin.close();
                                    }
                                    catch (Exception ee)
                                    {
                                        VM.log(CLASS, 3, ee);
                                    }
                                }

                            }
                            if (message != null && message.length > 0)
                            {
                                throw new IOException(new String(message, "UTF-8"));
                            }
                            throw new IOException("HttpClient couldn't execute POST request to: " + u + "  http error code: " + resultCode);
                        }
                    }

                    try
                    {
                        // The updates will be deployed to the CookieJar
                        updateCookies(cookieCallback, hc.getState().getCookies());
                    }
                    catch (Exception e)
                    {
                        VM.log(CLASS, 0, "Updating cookies caused exception: " + e);
                    }
                    return new HttpClientInputStream(post);
                }
                // if the exception is not IOException it will be converted to it
                catch (IOException e)
                {
                    if (post != null)
                        post.releaseConnection();
                    VM.log(CLASS, 0, "(5) couldn't retrieve URL '" + u.toExternalForm() + "': " + e.getMessage());
                    throw e;
                }
                catch (Exception e)
                {
                    if (post != null)
                        post.releaseConnection();
                    VM.log(CLASS, 0, "(6) couldn't retrieve URL '" + u.toExternalForm() + "': " + e.getMessage());
                    throw new IOException(e.toString());
                }
            }
            // if the exception is not IOException it will be converted to it
            catch (IOException e)
            {
                VM.log(CLASS, 0, "(7) couldn't retrieve URL '" + u.toExternalForm() + "': " + e.getMessage());
                throw e;
            }
            catch (Exception e)
            {
                VM.log(CLASS, 0, "(8) couldn't retrieve URL '" + u.toExternalForm() + "': " + e.getMessage());
                throw new IOException(e.toString());
            }
        }

        /**
         * Follows the redirects of a POST request, re-posting the form data to each new location.
         * 
         * @param baseUrl the URL that redirect locations are resolved against
         * @param norbeviaCookies the norbeviaCookies to be used
         * @param hc an HttpClient to do the redirect
         * @param post a PostMethod containing the redirect response
         * @param formData
         * @param cookieCallback
         * @exception java.net.MalformedURLException the URL is invalid
         * @exception org.apache.commons.httpclient.HttpException taken when connection exceptions occur.
         * @exception java.io.IOException  taken when IO exceptions occur.
         * @exception java.net.URISyntaxException
         * @return an InputStream on the final response
         */
        private InputStream redirectPostRequest(URL baseUrl, Hashtable<String, String> norbeviaCookies, HttpClient hc, PostMethod post, byte[] formData,
                ICookieCallback cookieCallback) throws IOException, MalformedURLException, HttpException, URISyntaxException
        {

            // limits the number of redirects
            int maxRedirects = hc.getParams().getIntParameter(HttpClientParams.MAX_REDIRECTS, 20);
            VM.log(CLASS, 0, "The maximum request redirects: " + maxRedirects);
            int redirectCount = 0;
            // location of the current redirect
            String redirectLocation = null;
            // For checking if continues to send the request to the same server
            String oldRedirectLocation = null;
            int status;

            do
            {
                Header locationHeader = post.getResponseHeader("location");
                if (locationHeader != null)
                {
                    redirectLocation = locationHeader.getValue();
                }

                // A redirect status without a Location header cannot be followed, so it is treated
                // as an I/O failure.
                if (locationHeader == null || redirectLocation == null)
                {
                    // got a redirection response, but no location header
                    throw new IOException("HttpClient invalide post redirection header!");
                }

                // wait a while before repeating a redirect to the same location
                if (redirectLocation.equals(oldRedirectLocation))
                {
                    // A repeat of the same location after more than two redirects waits 1000 ms
                    // times the count, so the third redirect waits 3 seconds. An interrupt only
                    // cuts the wait short.
                    if (redirectCount > 2)
                    {
                        try
                        {
                            Thread.sleep(1000 * redirectCount);
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                }

                // set oldRedirectLocation for the next iteration of cycle
                oldRedirectLocation = redirectLocation;

                // Relative locations are resolved against the URL of the first request, not
                // against the latest redirect.
                URL redirect = new URL(baseUrl, redirectLocation);
                post.releaseConnection();
                // Every hop uses a new POST with the same cookies and body. The state was reset
                // once before the first request, so cookies set during the chain stay in the
                // client state and are reported below.
                post = createPostRequest(norbeviaCookies, redirect);
                post.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
                post.setRequestBody(new ByteArrayInputStream(formData));
                status = hc.executeMethod(post);
                redirectCount++;
                VM.log(CLASS, 0, "The request has been redirected (times): " + redirectCount);
                if (redirectCount > maxRedirects)
                {
                    throw new IOException("exceeded maxRedirects=" + maxRedirects);
                }

                try
                {
                    // The updates will be deployed to the CookieJar
                    updateCookies(cookieCallback, hc.getState().getCookies());
                }
                catch (Exception e)
                {
                    VM.log(CLASS, 0, "Updating cookies caused exception: " + e);
                }

            }
            while (isRedirectRequired(status));

            // The loop ends on the first status that is not a redirect, and that final response is
            // returned without checking its status.
            return new HttpClientInputStream(post);
        }

        /**
         * Creates the HeadMethod with the correct security headers.
         * 
         * 
         * @exception java.net.MalformedURLException the URL is malformed
         * @exception org.apache.commons.httpclient.URIException encoding the URL failed
         * @exception UnsupportedEncodingException  taken when encoding is not supported
         * @exception java.net.URISyntaxException  taken when URI reference is not correct
         * @param norbeviaCookies a Hashtable for storing security cookies
         * @param u the URL to connect to
         * @return the HeadMethod
         */
        private HeadMethod createHeadMethod(Hashtable<String, String> norbeviaCookies, URL u) throws MalformedURLException, URIException, UnsupportedEncodingException, URISyntaxException
        {
            HeadMethod head = new HeadMethod(prepareUrl(u));
            insertCookies(norbeviaCookies, head, u);
            return head;
        }
        
        /**
         * Creates the GetMethod with the correct security headers.
         * 
         * @param norbeviaCookies the norbeviaCookies
         * @param u the URL to connect to
         * @exception java.net.MalformedURLException the URL is malformed
         * @exception org.apache.commons.httpclient.URIException URI failure
         * @exception java.io.UnsupportedEncodingException Encoding is not supported
         * @exception java.net.URISyntaxException is thrown when URI reference is not correct
         * @return the GetMethod
         */
        private GetMethod createGetRequest(Hashtable<String, String> norbeviaCookies, URL u) throws MalformedURLException, URIException, UnsupportedEncodingException, URISyntaxException
        {
            GetMethod get = new SEGetMethod(prepareUrl(u));
            insertCookies(norbeviaCookies, get, u);
            return get;
        }
        
        /**
         * Sends every cookie as one "Cookie" header of the form "a=1;b=2;", with a trailing
         * semicolon. This happens only when the host is the dispatcher or gateway host, so the
         * cookies are never attached to other hosts. A null or empty table adds no header.
         */
        void insertCookies(Hashtable<String, String> cookies, HttpMethod m, URL u) {
        	if (isNorbeviaURL(u) && (cookies != null) && (cookies.size() > 0)) {
        		Enumeration<String> en = cookies.keys();
        		String cookie = "";
        		while (en.hasMoreElements()) {
        			String name = en.nextElement();
        			String value = cookies.get(name);
        			cookie += name + "=" + value + ";";
                    logCookie("HttpClient " + m.getName(), name, value);
        		}

                try {
                    VM.log(CLASS, 0, "Final cookie sent to " + m.getURI());
                } catch (Exception e) {// might throw URIException in the getURI()
                }
        		
                m.addRequestHeader("Cookie", cookie);
        	}
        }

        /**
         * Creates the PostMethod with the correct security headers.
         * 
         * 
         * @exception java.net.MalformedURLException the URL is malformed
         * @exception org.apache.commons.httpclient.URIException encoding the URL failed
         * @exception UnsupportedEncodingException  taken when encoding is not supported
         * @exception java.net.URISyntaxException  taken when URI reference is not correct
         * @param norbeviaCookies a Hashtable for storing security cookies
         * @param u the URL to connect to
         * @return the PostMethod
         */
        private PostMethod createPostRequest(Hashtable<String, String> norbeviaCookies, URL u) throws MalformedURLException, URIException, UnsupportedEncodingException, URISyntaxException
        {
            PostMethod post = new SEPostMethod(prepareUrl(u));
            insertCookies(norbeviaCookies, post, u);
            return post;
        }
        
        /**
         * Determines if the URL is pointing to the dispatcher or gateway and assists with setting the CAM header.
         * 
         * @param u URL to be checked against
         * @return true for dispatcher or gateway, and false for all others
         */
        private boolean isNorbeviaURL(URL u)
        {
            String targetHost = u.getHost();

            if (!(targetHost.equals((m_dispatcherURL).getHost()) || (targetHost.equals(m_gatewayURL.getHost()))))
            {
                return false;
            }
            return true;
        }
    }

    /**
     * Passes the cookies of the HttpClient response to the callback.
     * 
     * @param cookieCallback the callback receiving the cookies
     * @param newCookies the cookies to be stored
     */
    private void updateCookies(ICookieCallback cookieCallback, Cookie[] newCookies)
    {
        if (cookieCallback != null)
        {
            if (newCookies != null)
            {
                String name, value;
                Hashtable cookiesStore = new Hashtable();
                for (int i = 0; i < newCookies.length; i++)
                {
                    name = newCookies[i].getName();
                    value = newCookies[i].getValue();
                    cookiesStore.put(name, value);
                    logCookie("Updating cookie jar", name, value);
                }

                cookieCallback.updateCookies(cookiesStore);
            }
        }
    }

    /**
     * Determine if a redirect request is required for the given HTTP status code
     * 
     * @param statusCode the status code returned from the back end.
     * @return true if a status code requires a redirect request
     * 
     */
    private boolean isRedirectRequired(int statusCode)
    {
        // The redirect statuses are 301, 302, 303 and 307.
        switch (statusCode)
        {
        case (HttpStatus.SC_MOVED_PERMANENTLY):
        case (HttpStatus.SC_MOVED_TEMPORARILY):
        case (HttpStatus.SC_SEE_OTHER):
        case (HttpStatus.SC_TEMPORARY_REDIRECT):
            return true;
        }

        return false;
    }

	/**
	 * Same as the full create, with no cookie callback and no listener.
	 */
	public InputStream create(String url, String parentPath, Hashtable cookies, Hashtable formFields) throws IOException {
		return create(url, parentPath, cookies, formFields, null, null);
	}
}
