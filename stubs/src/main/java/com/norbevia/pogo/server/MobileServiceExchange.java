// Stand-in for the BI server's dispatcher servlet and gateway: turns an HTTP request for the mobile service into a MessageContext with a BIBusEnvelope, signs the user on, and writes the handlers' reply back as the HTTP reply.
package com.norbevia.pogo.server;

import com.norbevia.biserver.Account;
import com.norbevia.biserver.SignOn;
import com.norbevia.pogo.http.mime.MIMEPartParser;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.Tracking;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.dom4j.Element;

/**
 * Serves {@code <dispatcher>/mobileService...}, the gateway form
 * {@code <dispatcher>/ext/mobileService...} and the gateway itself with the service named in
 * {@code b_action} ({@code <dispatcher>/ext?b_action=mobileService}). The request envelope is the SOAP envelope of a text/xml
 * body (or of the text/xml root part of a multipart/related body), else a new one. It gets the
 * environment variables PATH_INFO (from /mobileService on), REQUEST_METHOD, SCRIPT_NAME (the path
 * before it), WEB_CONTENT_ROOT (the web application's root path), HTTP_USER_AGENT and HOST_PORT; the
 * query's and a urlencoded or multipart/form-data body's fields; the cookies; and the signed-on
 * user's passport and capabilities (a new sign-on also adds the set-cookie variables of its user
 * session ID and CSRF token). The parts of a multipart body are the request attachments.
 * <p>
 * The reply: the first response attachment's own MIME headers become the HTTP headers and its body
 * the HTTP body (how the gateway hands a mobile reply to a device); without attachments the response
 * envelope is the body, with the response headers. The response envelope's set-cookie variables
 * become Set-Cookie headers. A refused sign-on gets 401 with a Basic challenge.
 */
class MobileServiceExchange implements HttpHandler
{
    static final String SERVICE = "/mobileService";
    static final String GATEWAY = "/ext";
    static final String REALM = "BI server";

    private static final String PASSPORT_COOKIE = "cam_passport";

    private final Dispatcher dispatcher;
    private final String dispatcherPath;
    private final String webContentRoot;

    MobileServiceExchange(Dispatcher dispatcher, String dispatcherPath)
    {
        this.dispatcher = dispatcher;
        this.dispatcherPath = dispatcherPath;
        // e.g. /p2pd for /p2pd/servlet/dispatch
        int slash = dispatcherPath.indexOf('/', 1);
        this.webContentRoot = slash < 0 ? dispatcherPath : dispatcherPath.substring(0, slash);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        try {
            serve(exchange);
        } catch (Exception e) {
            System.err.println("ERROR mobile request " + exchange.getRequestURI() + " failed: " + e);
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange) throws Exception
    {
        Headers requestHeaders = exchange.getRequestHeaders();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = requestHeaders.getFirst("Content-Type");
        String mediaType = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase();
        MessageContext mc = new MessageContext();

        BIBusEnvelope envelope = null;
        Iterator<?> attachments = null;
        if ((mediaType.equals("text/xml") || mediaType.equals("application/soap+xml")) && body.length > 0) {
            envelope = new BIBusEnvelope(new ByteArrayInputStream(body));
        }
        String boundary = mediaType.startsWith("multipart/") ? MIMEPartParser.getBoundaryFromContentType(contentType) : null;
        if (boundary != null) {
            // a text/xml root part of multipart/related is the SOAP envelope, the other parts its attachments
            MIMEPartParser parts = new MIMEPartParser(new ByteArrayInputStream(body), boundary);
            if (mediaType.equals("multipart/related") && parts.hasNext()) {
                InputStream root = (InputStream) parts.next();
                InternetHeaders rootHeaders = new InternetHeaders(root);
                String rootType = rootHeaders.getHeader("Content-Type", null);
                if (rootType != null && rootType.trim().toLowerCase().startsWith("text/xml")) {
                    envelope = new BIBusEnvelope(root);
                } else {
                    parts = new MIMEPartParser(new ByteArrayInputStream(body), boundary);
                }
            }
            attachments = parts;
        }
        if (envelope == null) {
            envelope = new BIBusEnvelope();
        }

        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            addUrlEncodedFields(envelope, query);
        }
        if (mediaType.equals("application/x-www-form-urlencoded")) {
            addUrlEncodedFields(envelope, new String(body, StandardCharsets.ISO_8859_1));
        } else if (mediaType.equals("multipart/form-data") && boundary != null) {
            addMultipartFields(envelope, body, boundary);
        }

        String path = exchange.getRequestURI().getPath();
        String scriptName = path.startsWith(dispatcherPath + GATEWAY) ? dispatcherPath + GATEWAY : dispatcherPath;
        String pathInfo = path.substring(scriptName.length());
        if (!pathInfo.startsWith(SERVICE)) {
            String action = envelope.getFormValue("b_action");
            if (pathInfo.length() > 1 || action == null || !action.startsWith(SERVICE.substring(1))) {
                send(exchange, 404, "text/plain; charset=utf-8", ("no service at " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            pathInfo = "/" + action;
        }
        envelope.setEnvironmentVar("PATH_INFO", pathInfo);
        envelope.setEnvironmentVar("REQUEST_METHOD", exchange.getRequestMethod());
        envelope.setEnvironmentVar("SCRIPT_NAME", scriptName);
        envelope.setEnvironmentVar("WEB_CONTENT_ROOT", webContentRoot);
        envelope.setEnvironmentVar("HOST_PORT", Integer.toString(exchange.getLocalAddress().getPort()));
        String userAgent = requestHeaders.getFirst("User-Agent");
        if (userAgent != null) {
            envelope.setEnvironmentVar("HTTP_USER_AGENT", userAgent);
        }

        List<String> cookieHeaders = requestHeaders.get("Cookie");
        if (cookieHeaders != null) {
            for (String cookieHeader : cookieHeaders) {
                addCookies(envelope, cookieHeader);
            }
        }

        String passportCookie = envelope.getCookieValue(PASSPORT_COOKIE);
        Account account = SignOn.signOn(requestHeaders.getFirst("Authorization"),
                                        passportCookie != null ? passportCookie : envelope.getPassportID());
        if (account == null) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
            send(exchange, 401, "text/plain; charset=utf-8", "sign-on refused".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String passport = account.getPassportId();
        boolean newPassport = !passport.equals(passportCookie);
        envelope.setPassportID(passport);
        envelope.setCookie(PASSPORT_COOKIE, passport);
        if (newPassport) {
            // the sign-on's other cookies (user session ID, CSRF token) go to the client with the reply
            for (Map.Entry<String, String> cookie : SignOn.sessionCookies(passport).entrySet()) {
                envelope.setSetCookie(cookie.getKey(), cookie.getValue());
            }
        }
        for (String capability : account.getCapabilities()) {
            envelope.addUserCapability(capability);
        }
        if (envelope.getRequestContext() == null) {
            Tracking.getInstance().setRequestContext(envelope.getTracking());
        }

        InternetHeaders headers = new InternetHeaders();
        for (Map.Entry<String, List<String>> e : requestHeaders.entrySet()) {
            for (String value : e.getValue()) {
                headers.addHeader(e.getKey(), value);
            }
        }
        String soapAction = requestHeaders.getFirst("SOAPAction");
        if (soapAction != null) {
            mc.setProperty("request.soapaction", soapAction.replace("\"", ""));
        }
        mc.setProperty("request.envelope", envelope);
        mc.setProperty("request.headers", headers);
        mc.setProperty("request.attachments", attachments);

        try {
            dispatcher.dispatch(mc);
        } catch (PogoException e) {
            mc.setFault(new Fault(e.getMessage(), e));
        }
        reply(exchange, mc, newPassport ? passport : null);
    }

    private void reply(HttpExchange exchange, MessageContext mc, String newPassport) throws IOException, MessagingException
    {
        Headers out = exchange.getResponseHeaders();
        if (mc.isFaulted()) {
            send(exchange, 500, "text/xml; charset=utf-8", mc.getFault().generateEnvelope().getAsString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        BIBusEnvelope envelope = (BIBusEnvelope) mc.getProperty("response.envelope");
        Iterator<?> attachments = (Iterator<?>) mc.getProperty("response.attachments");
        if (envelope == null && attachments == null) {
            send(exchange, 503, "text/plain; charset=utf-8", "the mobile service gave no reply".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String statusCode = mc.getStrProperty("response.status_code");
        int status = statusCode == null ? 200 : Integer.parseInt(statusCode.trim());

        boolean passportSet = false;
        Element setCookies = envelope == null ? null : envelope.getSetCookieVars();
        if (setCookies != null) {
            for (Iterator<?> it = setCookies.elementIterator("item"); it.hasNext();) {
                Element item = (Element) it.next();
                String name = item.elementText("name");
                String maxAge = item.elementTextTrim("maxAge");
                String cookie = name + "=" + item.elementText("value") + "; Path=" + webContentRoot;
                if (maxAge != null) {
                    cookie += "; Max-Age=" + Math.max(0, Integer.parseInt(maxAge));
                }
                out.add("Set-Cookie", cookie);
                passportSet |= PASSPORT_COOKIE.equals(name);
            }
        }
        if (newPassport != null && !passportSet) {
            out.add("Set-Cookie", PASSPORT_COOKIE + "=" + newPassport + "; Path=" + webContentRoot);
        }

        byte[] body;
        Enumeration<?> headers;
        if (attachments != null && attachments.hasNext()) {
            InputStream part = (InputStream) attachments.next();
            headers = new InternetHeaders(part).getAllHeaders();
            body = part.readAllBytes();
        } else {
            InternetHeaders responseHeaders = (InternetHeaders) mc.getProperty("response.headers");
            headers = responseHeaders == null ? null : responseHeaders.getAllHeaders();
            body = envelope.getAsString().getBytes(StandardCharsets.UTF_8);
            out.set("Content-Type", "text/xml; charset=utf-8");
        }
        while (headers != null && headers.hasMoreElements()) {
            Header header = (Header) headers.nextElement();
            // the length is the body's, set when the reply is sent
            if (!header.getName().equalsIgnoreCase("Content-Length")) {
                out.set(header.getName(), header.getValue());
            }
        }
        send(exchange, status, null, body);
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean noBody = body.length == 0 || exchange.getRequestMethod().equals("HEAD") || status == 204 || status == 304;
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static void addUrlEncodedFields(BIBusEnvelope envelope, String encoded)
    {
        for (String pair : encoded.split("&")) {
            if (pair.length() > 0) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                envelope.setFormField(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Parts with a field name and no file name are form fields.
     */
    private static void addMultipartFields(BIBusEnvelope envelope, byte[] body, String boundary) throws IOException, MessagingException
    {
        for (MIMEPartParser parts = new MIMEPartParser(new ByteArrayInputStream(body), boundary); parts.hasNext();) {
            InputStream part = (InputStream) parts.next();
            String disposition = new InternetHeaders(part).getHeader("Content-Disposition", null);
            String name = disposition == null ? null : dispositionParameter(disposition, "name");
            if (name != null && dispositionParameter(disposition, "filename") == null) {
                envelope.setFormField(name, new String(part.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    private static String dispositionParameter(String disposition, String parameter)
    {
        for (String param : disposition.split(";")) {
            int eq = param.indexOf('=');
            if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase(parameter)) {
                String value = param.substring(eq + 1).trim();
                return value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2 ? value.substring(1, value.length() - 1) : value;
            }
        }
        return null;
    }

    private static void addCookies(BIBusEnvelope envelope, String cookieHeader)
    {
        for (String cookie : cookieHeader.split(";")) {
            int eq = cookie.indexOf('=');
            if (eq > 0) {
                String value = cookie.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                envelope.setCookie(cookie.substring(0, eq).trim(), value);
            }
        }
    }
}
