// Stand-in for the BI server's report-data client library (CCS) connector: talks to the report data service (RDS) over HTTP.
package com.norbevia.ccs.service;

import com.norbevia.ccl4j.util.CCLWeb64;
import com.norbevia.ccs.exceptions.CCSGeneralException;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The seam to the report data service of the BI server stand-in. Every request is an HTTP POST
 * (form fields in the body) to {@code <dispatcher>/rds/<path>}, sending the caller's cookies, the
 * user's passport as cookie {@code cam_passport} and the cookies the service set earlier in the
 * same CommandSession. Paths:
 * <ul>
 * <li>{@code pagedReportData/report/<storeID>} or {@code pagedReportData/searchPath/<url-encoded
 * search path>}: starts a conversation on a report; field {@code xmlData} holds the prompt
 * answers ({@code rds:promptAnswers}, namespace http://developer.norbevia.com/schemas/rds/types/2);</li>
 * <li>{@code sessionOutput/conversationID/<id>}: the conversation's current output;</li>
 * <li>{@code sessionOutput/conversationID/<id>/wait}: the state of a running request (with the
 * output once it is complete);</li>
 * <li>{@code sessionOutput/conversationID/<id>/next}: the next page;</li>
 * <li>{@code sessionOutput/conversationID/<id>/drill}: starts a drill, fields {@code context}
 * (the drill context) and {@code direction} (up or down).</li>
 * </ul>
 * A reply with status 2xx carries the output (if any) as its body and the conversation in the
 * headers {@code X-RDS-ConversationID}, {@code X-RDS-Status} ("complete" when absent, or
 * "working") and {@code X-RDS-SecondaryCommands} (comma-separated, e.g. {@code NEXT,PREVIOUS}).
 * Any other status is a failure whose body is the error XML
 * ({@code rds:error/rds:message/rds:trace}).
 */
public class Norbevia8Connector {
    public static final String HEADER_CONVERSATION_ID = "X-RDS-ConversationID";
    public static final String HEADER_STATUS = "X-RDS-Status";
    public static final String HEADER_SECONDARY_COMMANDS = "X-RDS-SecondaryCommands";
    public static final String STATUS_COMPLETE = "complete";
    public static final String PASSPORT_COOKIE = "cam_passport";

    private HttpClient client;
    private String rdsURL;
    private String passportID;
    private Element sdkBiBusHeader;

    public Norbevia8Connector() {
    }

    /** Sets up the HTTP client for the report data service at the configured dispatcher. */
    public void connectToReportServer() throws CCSGeneralException {
        String dispatcher = ConfigMgr.getInstance().getDispatcherURL();
        try {
            new URL(dispatcher);
        } catch (MalformedURLException e) {
            throw new CCSGeneralException("invalid dispatcher URL " + dispatcher, "", 500);
        }
        rdsURL = dispatcher + "/rds";
        client = new HttpClient(new MultiThreadedHttpConnectionManager());
    }

    /** The report data service's URL. */
    public String getNorbeviaRSService() {
        return rdsURL;
    }

    /** Takes the user's passport from the request, for the requests to the report data service. */
    public void populateCCSBiBusFromRS(BIBusEnvelope request) {
        passportID = request.getPassportID();
    }

    /** Keeps a copy of the request's bus header, under which conversations are opened. */
    public void populateSDKBiBus(BIBusEnvelope request) {
        Element header = request.getBIBusHeader();
        sdkBiBusHeader = (header == null) ? null : header.createCopy();
    }

    /** The bus header kept by populateSDKBiBus. */
    public Element getSDKBiBusHeader() {
        return sdkBiBusHeader;
    }

    /** The conversation's properties as text (web64 JSON) from which recoverAsynchConversation rebuilds it. */
    public String persistConversation(Conversation conversation) {
        JSONObject state = new JSONObject();
        for (Map.Entry<String, Object> property : conversation.getProperties().entrySet()) {
            Object value = property.getValue();
            if (value instanceof String || value instanceof List) {
                state.put(property.getKey(), value);
            }
        }
        return CCLWeb64.encode(state.toString().getBytes(StandardCharsets.UTF_8));
    }

    public Conversation recoverAsynchConversation(String savedState) throws CCSGeneralException {
        JSONObject state;
        try {
            state = new JSONObject(new String(CCLWeb64.decode(savedState), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException | JSONException e) {
            throw new CCSGeneralException("invalid conversation state", String.valueOf(e.getMessage()), 400);
        }
        Conversation conversation = new Conversation(getNorbeviaRSService());
        for (String name : state.keySet()) {
            Object value = state.get(name);
            if (value instanceof org.json.JSONArray) {
                ArrayList<String> list = new ArrayList<String>();
                for (Object item : (org.json.JSONArray) value) {
                    list.add(String.valueOf(item));
                }
                conversation.setProperty(name, list);
            } else {
                conversation.setProperty(name, String.valueOf(value));
            }
        }
        return conversation;
    }

    /** Asks the service to drill up or down in the conversation's output at the given context. */
    public void beginDrill(Conversation conversation, String contextId, String direction, CommandSession session) throws CCSGeneralException {
        NameValuePair[] form = { new NameValuePair("context", contextId), new NameValuePair("direction", direction) };
        exchange(conversationPath(conversation) + "/drill", form, null, session, conversation);
    }

    /** Path of the conversation's session output. */
    public String conversationPath(Conversation conversation) throws CCSGeneralException {
        Object id = conversation.getProperty(Conversation.CONVERSATION_ID);
        if (id == null) {
            throw new CCSGeneralException("the conversation has no conversationID", "", 400);
        }
        return "sessionOutput/conversationID/" + id;
    }

    /**
     * Sends one request to the report data service and applies the reply to the conversation:
     * its headers to the properties, its body (when not empty) as the new attachment, which is
     * also returned (null when the body is empty).
     */
    public ManagedAttachment exchange(String path, NameValuePair[] form, Cookie[] cookies, CommandSession session, Conversation conversation)
            throws CCSGeneralException {
        if (client == null) {
            throw new CCSGeneralException("not connected to the report server", "", 500);
        }
        PostMethod post = new PostMethod(rdsURL + "/" + path);
        post.getParams().setCookiePolicy(CookiePolicy.IGNORE_COOKIES);
        if (form != null) {
            post.setRequestBody(form);
        }
        String cookieHeader = cookieHeader(cookies, session);
        if (cookieHeader.length() > 0) {
            post.setRequestHeader("Cookie", cookieHeader);
        }
        try {
            int status = client.executeMethod(post);
            if (status < 200 || status > 299) {
                String body = post.getResponseBodyAsString();
                throw new CCSGeneralException(errorMessage(body, status), body == null ? "" : body, status);
            }
            if (session != null) {
                for (Header setCookie : post.getResponseHeaders("Set-Cookie")) {
                    String pair = setCookie.getValue().split(";", 2)[0];
                    int equals = pair.indexOf('=');
                    if (equals > 0) {
                        session.setCookie(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                    }
                }
            }
            Header id = post.getResponseHeader(HEADER_CONVERSATION_ID);
            if (id != null) {
                conversation.setProperty(Conversation.CONVERSATION_ID, id.getValue());
            }
            Header state = post.getResponseHeader(HEADER_STATUS);
            conversation.setProperty(Conversation.STATUS, state != null ? state.getValue() : STATUS_COMPLETE);
            Header commands = post.getResponseHeader(HEADER_SECONDARY_COMMANDS);
            ArrayList<String> commandList = new ArrayList<String>();
            if (commands != null) {
                for (String command : commands.getValue().split(",")) {
                    if (command.trim().length() > 0) {
                        commandList.add(command.trim());
                    }
                }
            }
            conversation.setProperty(Conversation.SECONDARY_COMMANDS, commandList);
            ManagedAttachment attachment = saveBody(post.getResponseBodyAsStream());
            if (attachment != null) {
                conversation.setAttachment(attachment);
            }
            return attachment;
        } catch (IOException e) {
            throw new CCSGeneralException("report data service request failed: " + e.getMessage(), "", 503);
        } finally {
            post.releaseConnection();
        }
    }

    private String cookieHeader(Cookie[] cookies, CommandSession session) {
        StringBuilder header = new StringBuilder();
        List<Cookie> all = new ArrayList<Cookie>();
        if (cookies != null) {
            all.addAll(Arrays.asList(cookies));
        }
        boolean hasPassport = false;
        for (Cookie cookie : all) {
            hasPassport |= PASSPORT_COOKIE.equals(cookie.getName());
        }
        if (!hasPassport && passportID != null) {
            all.add(new Cookie(null, PASSPORT_COOKIE, passportID));
        }
        if (session != null) {
            for (Map.Entry<String, String> cookie : session.getCookies().entrySet()) {
                all.add(new Cookie(null, cookie.getKey(), cookie.getValue()));
            }
        }
        for (Cookie cookie : all) {
            if (header.length() > 0) {
                header.append("; ");
            }
            header.append(cookie.getName()).append('=').append(cookie.getValue());
        }
        return header.toString();
    }

    private static ManagedAttachment saveBody(InputStream body) throws IOException {
        if (body == null) {
            return null;
        }
        File file = File.createTempFile("ccs", ".out", ConfigMgr.getInstance().getTempDirectory());
        long length = 0;
        try (InputStream in = body; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                length += n;
            }
        }
        if (length == 0) {
            file.delete();
            return null;
        }
        return new ManagedAttachment(file);
    }

    /** The message of an rds:error reply, else the HTTP status. */
    private static String errorMessage(String body, int status) {
        if (body != null) {
            try {
                Document document = DocumentHelper.parseText(body);
                for (Iterator<?> it = document.getRootElement().elementIterator(); it.hasNext();) {
                    Element child = (Element) it.next();
                    if ("message".equals(child.getName())) {
                        return child.getTextTrim();
                    }
                }
            } catch (DocumentException e) {
                // not an error document: the status says what failed
            }
        }
        return "report data service request failed with HTTP status " + status;
    }
}
