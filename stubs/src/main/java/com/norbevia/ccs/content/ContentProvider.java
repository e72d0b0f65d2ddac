// Stand-in for the BI server's report-data client library (CCS) content provider: runs one report through the report data service.
package com.norbevia.ccs.content;

import com.norbevia.ccs.exceptions.CCSGeneralException;
import com.norbevia.ccs.service.CommandSession;
import com.norbevia.ccs.service.Conversation;
import com.norbevia.ccs.service.ManagedAttachment;
import com.norbevia.ccs.service.Norbevia8Connector;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.NameValuePair;
import org.dom4j.Element;

/** The request paths and replies are described on Norbevia8Connector. */
public class ContentProvider {
    private static final Pattern STORE_ID = Pattern.compile("^storeID\\(\"([^\"]*)\"\\)$");
    private static final String PROMPT_ANSWERS_OPEN = "<rds:promptAnswers xmlns:rds=\"http://developer.norbevia.com/schemas/rds/types/2\">";
    private static final String PROMPT_ANSWERS_CLOSE = "</rds:promptAnswers>";

    private final String searchPath;
    private final Norbevia8Connector connector;
    private final Cookie[] cookies;
    private final CommandSession session;
    private final List<ManagedAttachment> received = new ArrayList<ManagedAttachment>();

    private ContentProvider(String searchPath, Norbevia8Connector connector, Cookie[] cookies, CommandSession session) {
        this.searchPath = searchPath;
        this.connector = connector;
        this.cookies = cookies;
        this.session = session;
    }

    /** A provider for the report at searchPath, requesting as the user whose cookies are given. */
    public static ContentProvider getProvider(String searchPath, Norbevia8Connector connector, Cookie[] cookies, CommandSession session) {
        return new ContentProvider(searchPath, connector, cookies, session);
    }

    /** The request's bus header, under which the provider's conversations are opened. */
    public Element getBiBusHeader() {
        return connector.getSDKBiBusHeader();
    }

    /**
     * Command NEW starts a conversation on the report with the given prompt answers (paged output
     * when paged is true); any other command (e.g. NEXT) is sent to the conversation. The four
     * selectors and the last two flags choose report-data features the stand-in service does not
     * offer, so they are not sent.
     */
    public Conversation retrieveDataContent(String command, Object dataSelection, Object layoutSelection, Object filter, Object sortOrder,
            PromptValue[] prompts, boolean paged, boolean includeMetadata, Conversation conversation, boolean asynchronous)
            throws CCSGeneralException {
        String path;
        if ("NEW".equals(command)) {
            path = (paged ? "pagedReportData/" : "reportData/") + reportPath();
            conversation.setProperty(Conversation.SEARCH_PATH, searchPath);
        } else {
            path = connector.conversationPath(conversation) + "/" + command.toLowerCase();
        }
        NameValuePair[] form = new NameValuePair[0];
        if (prompts != null && prompts.length > 0) {
            StringBuilder answers = new StringBuilder(PROMPT_ANSWERS_OPEN);
            for (PromptValue prompt : prompts) {
                answers.append(prompt.asXML());
            }
            answers.append(PROMPT_ANSWERS_CLOSE);
            form = new NameValuePair[] { new NameValuePair("xmlData", answers.toString()) };
        }
        send(path, form, conversation);
        return conversation;
    }

    /** Makes a conversation rebuilt from saved state the provider's current one. */
    public Conversation restoreConversation(Conversation conversation) {
        if (conversation.getProperty(Conversation.SEARCH_PATH) == null) {
            conversation.setProperty(Conversation.SEARCH_PATH, searchPath);
        }
        return conversation;
    }

    /** Asks the state of the conversation's running request; once complete its output is the attachment. */
    public Conversation checkDataStatus(Conversation conversation) throws CCSGeneralException {
        send(connector.conversationPath(conversation) + "/wait", new NameValuePair[0], conversation);
        return conversation;
    }

    public Conversation nextPage(Conversation conversation) throws CCSGeneralException {
        send(connector.conversationPath(conversation) + "/next", new NameValuePair[0], conversation);
        return conversation;
    }

    /** Fetches the output of a completed drill as the conversation's attachment. */
    public void retrieveDrillOutput(Conversation conversation) throws CCSGeneralException {
        send(connector.conversationPath(conversation), new NameValuePair[0], conversation);
    }

    /** Streams over the outputs this provider received, in the order received. */
    public InputStream[] getInputStreams() throws IOException {
        InputStream[] streams = new InputStream[received.size()];
        for (int i = 0; i < streams.length; i++) {
            streams[i] = received.get(i).getStream();
        }
        return streams;
    }

    private void send(String path, NameValuePair[] form, Conversation conversation) throws CCSGeneralException {
        ManagedAttachment attachment = connector.exchange(path, form, cookies, session, conversation);
        if (attachment != null) {
            received.add(attachment);
        }
    }

    private String reportPath() throws CCSGeneralException {
        Matcher storeID = STORE_ID.matcher(searchPath);
        try {
            if (storeID.matches()) {
                return "report/" + URLEncoder.encode(storeID.group(1), "UTF-8");
            }
            return "searchPath/" + URLEncoder.encode(searchPath, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CCSGeneralException("UTF-8 unsupported", "", 500);
        }
    }
}
