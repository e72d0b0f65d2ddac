/*
 * Builds dom4j XML elements for admin responses: render records with their status history, user
 * sessions, portal content listings, users enriched with content-manager account properties,
 * namespace names, and lists of ranged download links. Each public method returns a new element,
 * or a string for chunk payloads, for the caller to assemble. The db field is read only by
 * renderRender to fetch status rows. The request field is used only to build the header for
 * content-manager queries. renderRenders feeds each row to renderRender, then renderRenderStatus;
 * renderRenderDatabase and renderInbox produce their links through the two chunking helpers.
 */
package com.norbevia.mobile.server.handler.admin;

import com.norbevia.mobile.c8.C8CMClass;
import com.norbevia.mobile.c8.C8ContentManagerMultipleQueryCommand;
import com.norbevia.mobile.c8.C8ContentManagerQueryCommand;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMBase64;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper2;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.database.Chunk;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.database.RenderStatus;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class XMLRenderer {
    /**
     * Passed to VM.log as the source of every log line this class writes.
     */
    private static final Class CLASS = XMLRenderer.class;

    /**
     * Content-manager property names; the same strings become attribute names on user elements,
     * because returned properties are copied under their own names.
     */
    private static final String GIVEN_NAME = "givenName";
    private static final String DEFAULT_DESCRIPTION = "defaultDescription";
    private static final String USERNAME = "userName";
    private static final String EMAIL = "email";
    private static final String SURNAME = "surname";
    private static final String DEFAULT_NAME = "defaultName";
    private static final String SEARCH_PATH = "searchPath";

    /**
     * Read only in renderRender to load the status history of each render.
     */
    private final IMobileDatabase db;
    /**
     * Supplies the downstream request header attached to every content-manager query.
     */
    private final ISCRequest request;

    public XMLRenderer(IMobileDatabase db, ISCRequest request) {
        this.db = db;
        this.request = request;
    }

    /**
     * Each row costs one status lookup in renderRender, so a list of n renders makes n database
     * calls.
     */
    public Element renderRenders(List renders) throws CMException {
        Element rendersEl = DOM4JUtil.df.createElement("renders");
        for (Iterator it = renders.iterator(); it.hasNext();) {
            IRenderRow r = (IRenderRow) it.next();
            rendersEl.add(renderRender(r));
        }
        return rendersEl;
    }

    /**
     * Captures the text after CAMID(" up to the first colon or closing quote, taking the shortest
     * match: CAMID("LDAP:u:x") gives "LDAP", CAMID("abc") gives "abc".
     */
    private static final Pattern NAMESPACE_PATTERN = Pattern.compile("^CAMID\\(\"(.*?)(:|\")");

    public Element renderNamespace(String ns) throws CMException {
        Element nsEl = DOM4JUtil.df.createElement("namespace");
        DOM4JUtil.addAttribute(nsEl, "searchPath", ns);
        Matcher m = NAMESPACE_PATTERN.matcher(ns);
        // lookingAt only matches from the start of the string; without a match the element carries
        // just searchPath and no name.
        if (m.lookingAt()) {
            String name = m.group(1);
            // An empty capture, as in CAMID(":..."), is shown under the name "Norbevia".
            if (name.length() == 0) {
                name = "Norbevia";
            }
            DOM4JUtil.addAttribute(nsEl, "name", name);
        }
        return nsEl;
    }

    public Element renderSessions(List sessions) throws CMException {
        Element sessionsEl = DOM4JUtil.df.createElement("sessions");
        for (Iterator it = sessions.iterator(); it.hasNext();) {
            SCUserSession sc = (SCUserSession) it.next();
            sessionsEl.add(renderSession(sc));
        }
        return sessionsEl;
    }

    public Element renderSession(SCUserSession sc) throws CMException {
        Element sEl = DOM4JUtil.df.createElement("session");
        // String concatenation turns a null value into the text "null" rather than failing.
        DOM4JUtil.addAttribute(sEl, "userId", "" + sc.getUserId());
        DOM4JUtil.addAttribute(sEl, "userName", "" + sc.getUserName());
        DOM4JUtil.addAttribute(sEl, "displayName", "" + sc.getDisplayName());
        DOM4JUtil.addAttribute(sEl, "lastAccessed", "" + sc.lastAccessed());
        return sEl;
    }

    /**
     * Group elements are created lazily, so a kind of item that never occurs leaves no empty group
     * behind.
     */
    public Element renderPortalItems(List portalItems) throws CMException {
        Element itemsEl = DOM4JUtil.df.createElement("content");
        Element reportsEl = null;
        Element foldersEl = null;
        Element packagesEl = null;

        for (Iterator it = portalItems.iterator(); it.hasNext();) {
            C8.PortalItem item = (C8.PortalItem) it.next();
            Element el = null;
            switch (item.itemType) {
                case 51: // report
                    if (reportsEl == null) {
                        reportsEl = DOM4JUtil.df.createElement("reports");
                        itemsEl.add(reportsEl);
                    }
                    el = DOM4JUtil.df.createElement("report");
                    reportsEl.add(el);
                    break;
                case 58: // folder
                    if (foldersEl == null) {
                        foldersEl = DOM4JUtil.df.createElement("folders");
                        itemsEl.add(foldersEl);
                    }
                    el = DOM4JUtil.df.createElement("folder");
                    foldersEl.add(el);
                    break;
                case 59: // package
                    if (packagesEl == null) {
                        packagesEl = DOM4JUtil.df.createElement("packages");
                        itemsEl.add(packagesEl);
                    }
                    el = DOM4JUtil.df.createElement("package");
                    packagesEl.add(el);
                    break;
                case 64: // content
                    if (reportsEl == null) {
                        reportsEl = DOM4JUtil.df.createElement("contents");
                        itemsEl.add(reportsEl);
                    }
                    el = DOM4JUtil.df.createElement("content");
                    reportsEl.add(el);
                    break;
            }
            // Items whose type matches no case produce no element and are silently dropped.
            if (el != null) {
                DOM4JUtil.addAttribute(el, "sourcePath", item.sourcePath);
                DOM4JUtil.addAttribute(el, "cmPath", item.cmPath);
                DOM4JUtil.addAttribute(el, "defaultName", item.defaultName);
            }
        }

        return itemsEl;
    }

    /**
     * Sends one batched content-manager request for all users, then merges the returned account
     * properties into per-user elements.
     */
    public Element renderUsers(List users) throws CMException {
        Element usersEl = DOM4JUtil.df.createElement("users");
        // Empty input returns an empty users element without contacting the content manager.
        if (users.size() == 0) {
            return usersEl;
        }
        // Keyed by search path so returned accounts can be matched back; two users with the same
        // search path leave only the last element.
        Map uM = new HashMap(users.size());

        C8ContentManagerMultipleQueryCommand mqc = new C8ContentManagerMultipleQueryCommand();
        mqc.setBIBusHeader(request.createDownstreamRequestHeader());
        int count = 0;

        for (Iterator it = users.iterator(); it.hasNext();) {
            User u = (User) it.next();
            // Users without a search path are left out of the result entirely, unlike renderUser,
            // which still renders them.
            if (u.searchPath != null && u.searchPath.length() > 0) {
                count++;

                Element userEl = DOM4JUtil.df.createElement("user");
                DOM4JUtil.addAttribute(userEl, "id", "" + u.userID);
                DOM4JUtil.addAttribute(userEl, "searchPath", u.searchPath);
                uM.put(u.searchPath, userEl);

                C8ContentManagerQueryCommand cmqc = new C8ContentManagerQueryCommand(u.searchPath);
                cmqc.addQueryPropertyName(GIVEN_NAME);
                cmqc.addQueryPropertyName(EMAIL);
                cmqc.addQueryPropertyName(DEFAULT_DESCRIPTION);
                cmqc.addQueryPropertyName(USERNAME);
                cmqc.addQueryPropertyName(SURNAME);
                // searchPath is requested here, unlike renderUser, because it is the key used to
                // pair each result with its user element.
                cmqc.addQueryPropertyName(SEARCH_PATH);
                cmqc.addQueryPropertyName(DEFAULT_NAME);

                mqc.addQuery(cmqc);
            }
        }

        // count guards against executing a batch with no queries when every user lacked a search
        // path.
        if (count > 0) {
            mqc.execute();
            List resultList = mqc.getResultList();

            // now match them up
            VM.log(CLASS, 0, "returned " + resultList.size() + " items");
            for (Iterator it = resultList.iterator(); it.hasNext();) {
                C8CMClass cmClass = (C8CMClass) it.next();
                String type = cmClass.getCMClassName();
                // Results of any other class name are ignored.
                if (type.equals("cm:account")) {
                    String sp = cmClass.getPropertyAsElement(SEARCH_PATH).element("value").getText();
                    Element userEl = (Element) uM.get(sp);
                    List pl = cmClass.getPropertyList();
                    for (Iterator it2 = pl.iterator(); it2.hasNext();) {
                        String prop = (String) it2.next();
                        // Skipped because the element already holds searchPath from the user
                        // record.
                        if (prop.equals(SEARCH_PATH)) {
                            continue;
                        }
                        Element element = cmClass.getPropertyAsElement(prop);
                        if (element != null) {
                            Element value = element.element("value");
                            if (value != null) {
                                String text = value.getText();
                                // Empty or missing values add no attribute, so absent properties
                                // simply do not appear.
                                if (text != null && text.length() > 0) {
                                    DOM4JUtil.addAttribute(userEl, prop, text);
                                }
                            }
                        }

                    }
                }
            }

            // Elements are appended in HashMap iteration order, not in the order of the input
            // list.
            for (Iterator it = uM.values().iterator(); it.hasNext();) {
                Element userEl = (Element) it.next();
                usersEl.add(userEl);
            }
        }
        return usersEl;
    }

    /**
     * Any failure while querying is logged and swallowed; the caller still gets an element holding
     * id and searchPath.
     */
    public Element renderUser(User u) throws CMException {
        Element userEl = DOM4JUtil.df.createElement("user");
        DOM4JUtil.addAttribute(userEl, "id", "" + u.userID);
        DOM4JUtil.addAttribute(userEl, "searchPath", u.searchPath);

        // Without a search path no query is made and only the two base attributes are set.
        if (u.searchPath != null && u.searchPath.length() > 0) {
            try {
                VM.log(CLASS, 0, "querying CM for " + u.searchPath);
                C8ContentManagerQueryCommand cmqc = new C8ContentManagerQueryCommand(u.searchPath);
                cmqc.addQueryPropertyName(GIVEN_NAME);
                cmqc.addQueryPropertyName(EMAIL);
                cmqc.addQueryPropertyName(DEFAULT_DESCRIPTION);
                cmqc.addQueryPropertyName(USERNAME);
                cmqc.addQueryPropertyName(SURNAME);
                cmqc.addQueryPropertyName(DEFAULT_NAME);

                // A single query still goes through the batch command, which is where the request
                // header is attached.
                C8ContentManagerMultipleQueryCommand mqc = new C8ContentManagerMultipleQueryCommand();
                mqc.addQuery(cmqc);
                mqc.setBIBusHeader(request.createDownstreamRequestHeader());
                mqc.execute();

                List resultList = mqc.getResultList();

                // now match them up
                VM.log(CLASS, 0, "returned " + resultList.size() + " items from CM for " + u.searchPath);
                for (Iterator it = resultList.iterator(); it.hasNext();) {
                    C8CMClass cmClass = (C8CMClass) it.next();
                    String type = cmClass.getCMClassName();
                    if (type.equals("cm:account")) {
                        List pl = cmClass.getPropertyList();
                        for (Iterator it2 = pl.iterator(); it2.hasNext();) {
                            String prop = (String) it2.next();
                            Element element = cmClass.getPropertyAsElement(prop);
                            if (element != null) {
                                Element value = element.element("value");
                                if (value != null) {
                                    String text = value.getText();
                                    if (text != null && text.length() > 0) {
                                        DOM4JUtil.addAttribute(userEl, prop, text);
                                    }
                                }
                            }

                        }
                    }
                }
            }
            catch (Exception e) {
                VM.log(CLASS, 0, e);
            }
        }

        return userEl;
    }

    /**
     * Returns null for a missing or empty array so callers can skip the type. chunkSize must be
     * positive, because the loop index only advances by it.
     */
    public Element renderChunkedResource(String basePath, int chunkSize, String type, byte[] b) throws DocumentException, IOException {
        if (b == null || b.length == 0) {
            return null;
        }

        Element typeEl = DOM4JUtil.df.createElement(type);
        // Records the total size and chunk size so a client can check it received every range.
        DOM4JUtil.addAttribute(typeEl, "bytes", "" + b.length);
        DOM4JUtil.addAttribute(typeEl, "chunkSize", "" + chunkSize);

        // Produces the same single range the loop would give, 0 to length.
        if (b.length <= chunkSize) {
            Element chunkEl = DOM4JUtil.df.createElement("resource");
            // The whole query string, including the question mark and separators, is URL-encoded
            // before being appended to basePath.
            DOM4JUtil.addAttribute(chunkEl, "path", basePath + URLEncoder.encode("?" + CMUrlConstants.PARAM_START + "=" + 0 + "&" + CMUrlConstants.PARAM_END + "=" + b.length, "UTF-8"));
            DOM4JUtil.addAttribute(chunkEl, "method", "get");
            typeEl.add(chunkEl);
        }
        else {
            // Example: 2500 bytes with chunkSize 1000 gives ranges 0-1000, 1000-2000 and
            // 2000-2500; the last end is clamped to the array length.
            for (int i = 0; i < b.length;) {
                int s = i;
                i = i + chunkSize;
                if (i > b.length) {
                    i = b.length;
                }

                Element chunkEl = DOM4JUtil.df.createElement("resource");
                DOM4JUtil.addAttribute(chunkEl, "path", basePath + URLEncoder.encode("?" + CMUrlConstants.PARAM_START + "=" + s + "&" + CMUrlConstants.PARAM_END + "=" + i, "UTF-8"));
                DOM4JUtil.addAttribute(chunkEl, "method", "get");
                typeEl.add(chunkEl);
            }
        }
        return typeEl;
    }

    /**
     * Each map key is the content type; it names the child element and forms the last segment of
     * the link path, e.g. baseUrl/render/7/pdf.
     */
    public Element renderRenderDatabase(String baseUrl, int renderId, int chunkSize, Map content) throws DocumentException, IOException {
        Element contentEl = DOM4JUtil.df.createElement("content");
        DOM4JUtil.addAttribute(contentEl, "renderId", "" + renderId);

        for (Iterator it = content.keySet().iterator(); it.hasNext();) {
            String type = (String) it.next();
            byte[] b = (byte[]) content.get(type);
            Element chunkEl = renderChunkedResource(baseUrl + "/render/" + renderId + "/" + type, chunkSize, type, b);
            // Types whose byte array is null or empty yield no element.
            if (chunkEl != null) {
                contentEl.add(chunkEl);
            }
        }
        return contentEl;
    }

    /**
     * Only the number of rows is used; the links page over render rows, not bytes.
     */
    public Element renderInbox(String basePath, int userId, int chunkSize, IRenderRow[] r) throws DocumentException, IOException {
        Element contentEl = DOM4JUtil.df.createElement("inbox");
        DOM4JUtil.addAttribute(contentEl, "userId", "" + userId);
        // An empty array adds no renders child, leaving an inbox element with just userId.
        Element content = renderChunkedContent(basePath, chunkSize, "renders", r.length);
        if (content != null) {
            contentEl.add(content);
        }
        return contentEl;
    }

    /**
     * Same range scheme as renderChunkedResource but over an item count, reported as "size"
     * instead of "bytes"; chunkSize must again be positive.
     */
    private Element renderChunkedContent(String basePath, int chunkSize, String type, int length) throws DocumentException, IOException {
        if (length == 0) {
            return null;
        }

        Element typeEl = DOM4JUtil.df.createElement(type);
        DOM4JUtil.addAttribute(typeEl, "size", "" + length);
        DOM4JUtil.addAttribute(typeEl, "chunkSize", "" + chunkSize);

        if (length <= chunkSize) {
            Element chunkEl = DOM4JUtil.df.createElement("resource");
            DOM4JUtil.addAttribute(chunkEl, "path", basePath + URLEncoder.encode("?" + CMUrlConstants.PARAM_START + "=" + 0 + "&" + CMUrlConstants.PARAM_END + "=" + length, "UTF-8"));
            DOM4JUtil.addAttribute(chunkEl, "method", "get");
            typeEl.add(chunkEl);
        }
        else {
            for (int i = 0; i < length;) {
                int s = i;
                i = i + chunkSize;
                // Example: 25 rows with chunkSize 10 gives 0-10, 10-20 and 20-25.
                if (i > length) {
                    i = length;
                }

                Element chunkEl = DOM4JUtil.df.createElement("resource");
                DOM4JUtil.addAttribute(chunkEl, "path", basePath + URLEncoder.encode("?" + CMUrlConstants.PARAM_START + "=" + s + "&" + CMUrlConstants.PARAM_END + "=" + i, "UTF-8"));
                DOM4JUtil.addAttribute(chunkEl, "method", "get");
                typeEl.add(chunkEl);
            }
        }
        return typeEl;
    }

    /**
     * Concatenates separately pretty-printed fragments, a count element followed by one chunk
     * element per entry, so the string has no single root element.
     */
    public String renderChunksAsString(Chunk[] chunks) throws DocumentException, IOException {
        final StringBuffer sb = new StringBuffer();
        Element countEl = DOM4JUtil.df.createElement("count");
        countEl.setText("" + chunks.length);
        sb.append(DOM4JUtil.prettyPrint(countEl));

        for (int i = 0; i < chunks.length; i++) {
            // Each chunk's bytes are Base64-encoded and wrapped in CDATA so binary content
            // survives as element text.
            String bytes = CMBase64.encodeBytes(chunks[i].bytes);
            final Element chunkEl = DOM4JUtil.df.createElement("chunk");
            // The position is carried in the element name itself, as index0, index1 and so on,
            // with no text content.
            final Element indexEl = DOM4JUtil.df.createElement("index" + i);
            chunkEl.add(indexEl);

            final Element typeEl = DOM4JUtil.df.createElement("type");
            typeEl.setText("blob");
            chunkEl.add(typeEl);

            final Element bytesEl = DOM4JUtil.df.createElement("bytes");
            bytesEl.add(DOM4JUtil.df.createCDATA(bytes));
            chunkEl.add(bytesEl);
            sb.append(DOM4JUtil.prettyPrint(chunkEl));
        }
        return sb.toString();

    }

    /**
     * Copies the row's fields into attributes, then loads its status rows from the database and
     * nests them under a statii element.
     */
    public Element renderRender(IRenderRow r) throws CMException {
        Element renderEl = DOM4JUtil.df.createElement("render");
        DOM4JUtil.addAttribute(renderEl, "id", "" + r.getIntField(RenderRow.RenderField.RENDERID));
        DOM4JUtil.addAttribute(renderEl, "label", "" + r.getDisplayableLabel());
        DOM4JUtil.addAttribute(renderEl, "ownerId", "" + r.getIntField(RenderRow.RenderField.OWNER_ID));
        DOM4JUtil.addAttribute(renderEl, "sourcePath", r.getStringField(RenderRow.RenderField.SOURCEPATH));
        DOM4JUtil.addAttribute(renderEl, "cmPath", r.getStringField(RenderRow.RenderField.CMPATH));
        DOM4JUtil.addAttribute(renderEl, "storeID", r.getStringField(RenderRow.RenderField.STOREID));
        // Concatenation renders a null source code as the text "null", while the path and store
        // fields are passed as they are.
        DOM4JUtil.addAttribute(renderEl, "sourceCode", "" + r.getStringField(RenderRow.RenderField.SOURCECODE));

        List rsL = db.findRenderStatusByRenderId(r.getIntField(RenderRow.RenderField.RENDERID));
        Element stEl = DOM4JUtil.df.createElement("statii");
        for (Iterator it = rsL.iterator(); it.hasNext();) {
            RenderStatus rs = (RenderStatus) it.next();
            // The render's cmPath is passed down so error statuses can name the report in their
            // comment.
            stEl.add(renderRenderStatus(rs, r.getStringField(RenderRow.RenderField.CMPATH)));
        }
        renderEl.add(stEl);
        return renderEl;
    }

    /**
     * A comment is written only when the stored comment is non-empty.
     */
    public Element renderRenderStatus(RenderStatus rs, String cmPath) throws CMException {
        Element rsEl = DOM4JUtil.df.createElement("status");
        DOM4JUtil.addAttribute(rsEl, "id", "" + rs.getId());
        // Converted to a Calendar because the date formatter takes a Calendar, not a Date.
        Calendar bahThisDrivesMeNutsWeShouldBeUsingDATES = Calendar.getInstance();
        bahThisDrivesMeNutsWeShouldBeUsingDATES.setTime(rs.getTime());
        DOM4JUtil.addAttribute(rsEl, "time", CMStringHelper2.formatDateTime(bahThisDrivesMeNutsWeShouldBeUsingDATES)); // date
        DOM4JUtil.addAttribute(rsEl, "state", rs.getState().toString());
        if (rs.getComment() != null && rs.getComment().length() > 0) {
            // For the ERROR state the stored comment is replaced by a fixed message naming cmPath;
            // any other state shows the stored comment as it is.
            if (rs.getState().getCode() == RenderState.ERROR.getCode()) {
                DOM4JUtil.addAttribute(rsEl, "comment", "failed to compile report " + cmPath);
            }
            else {
                DOM4JUtil.addAttribute(rsEl, "comment", rs.getComment());
            }
        }
        return rsEl;
    }
}
