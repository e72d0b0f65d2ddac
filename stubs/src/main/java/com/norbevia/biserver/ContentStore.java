// Stand-in for the BI server's content store: the in-memory tree of content objects and accounts, loaded from the content data file, with the lookups, permissions and changes the Content Manager answers from.
package com.norbevia.biserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The content data (biserver/content.xml on the class path): each element is an object whose
 * element name is its class. Attributes: name, storeID, permissions (space separated; inherited when
 * absent), hidden, modified (dateTime), data and specification (files whose bytes or text become the
 * saved output's data or the report's specification); namespace, group and account elements form
 * the security namespace (account: user, password, groups, capabilities); any other attribute is a
 * plain property (defaultDescription, target and base as store IDs, format, locale...). Child
 * elements that are not objects: {@code <stored format="..">} with {@code <page file=".."/>}
 * children (or a file attribute for a single page), {@code <parameter name caption required>} with
 * {@code <value use display/>} children (values nested in a value are a tree prompt's nodes below it), and {@code <property name="..">} holding XML. Files are
 * read relative to the biserver folder.
 */
final class ContentStore {
    static final String RESOURCE_FOLDER = "/biserver/";
    private static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final CMObject root = new CMObject("root", "", "iRoot");
    private final Map<String, CMObject> byStoreID = new HashMap<String, CMObject>();
    private final Map<String, CMObject> byCamID = new HashMap<String, CMObject>();
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    private final Map<String, CMObject> sessions = new HashMap<String, CMObject>();
    private final SecureRandom random = new SecureRandom();

    static ContentStore load(String resource) throws IOException {
        InputStream in = ContentStore.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IOException("content data " + resource + " not found");
        }
        try {
            Document doc = new SAXReader().read(in);
            ContentStore store = new ContentStore();
            store.byStoreID.put(store.root.storeID, store.root);
            for (Iterator<?> it = doc.getRootElement().elementIterator(); it.hasNext();) {
                store.loadObject((Element) it.next(), store.root, null);
            }
            return store;
        } catch (DocumentException e) {
            throw new IOException("content data " + resource + " is not well-formed: " + e.getMessage(), e);
        } finally {
            in.close();
        }
    }

    private void loadObject(Element e, CMObject parent, String namespace) throws IOException {
        String cls = e.getName();
        String name = e.attributeValue("name", e.attributeValue("user", cls));
        CMObject o = new CMObject(cls, name, e.attributeValue("storeID", newStoreID()));
        if ("namespace".equals(cls)) {
            namespace = name;
            o.camID = name;
        } else if ("group".equals(cls)) {
            o.camID = namespace + ":g:" + name;
        } else if ("account".equals(cls)) {
            o.camID = namespace + ":u:" + e.attributeValue("user");
            o.name = e.attributeValue("name", e.attributeValue("user"));
            Account account = new Account(e.attributeValue("user"), e.attributeValue("password", ""), words(e.attributeValue("groups", ""), ","),
                    words(e.attributeValue("capabilities", ""), " "), o);
            o.account = account;
            accounts.put(account.getName(), account);
        }
        o.modificationTime = parseTime(e.attributeValue("modified"));
        for (Iterator<?> it = e.attributeIterator(); it.hasNext();) {
            Attribute a = (Attribute) it.next();
            String n = a.getName();
            if (n.equals("permissions")) {
                o.permissions = words(a.getValue(), " ");
            } else if (n.equals("hidden")) {
                o.hidden = Boolean.parseBoolean(a.getValue());
            } else if (n.equals("data")) {
                o.outputs.put("data", Collections.singletonList(readFile(a.getValue())));
            } else if (n.equals("specification")) {
                o.properties.put("specification", new String(readFile(a.getValue()), "UTF-8"));
            } else if (!Arrays.asList("name", "storeID", "modified", "user", "password", "groups", "capabilities").contains(n)) {
                o.properties.put(n, a.getValue());
            }
        }
        for (Iterator<?> it = e.elementIterator(); it.hasNext();) {
            Element child = (Element) it.next();
            if (child.getName().equals("stored")) {
                List<byte[]> pages = new ArrayList<byte[]>();
                if (child.attributeValue("file") != null) {
                    pages.add(readFile(child.attributeValue("file")));
                }
                for (Iterator<?> p = child.elementIterator("page"); p.hasNext();) {
                    pages.add(readFile(((Element) p.next()).attributeValue("file")));
                }
                o.outputs.put(child.attributeValue("format"), pages);
            } else if (child.getName().equals("parameter")) {
                CMObject.Parameter parameter = new CMObject.Parameter(child.attributeValue("name"), child.attributeValue("caption", child.attributeValue("name")),
                        Boolean.parseBoolean(child.attributeValue("required", "true")));
                for (Iterator<?> v = child.elementIterator("value"); v.hasNext();) {
                    Element value = (Element) v.next();
                    parameter.values.add(new String[] { value.attributeValue("use"), value.attributeValue("display", value.attributeValue("use")) });
                    loadTreeNodes(value, parameter);
                }
                o.parameters.add(parameter);
            } else if (child.getName().equals("property")) {
                Element value = child.createCopy(child.attributeValue("name"));
                value.remove(value.attribute("name"));
                o.xmlProperties.put(child.attributeValue("name"), value);
            } else {
                loadObject(child, o, namespace);
            }
        }
        parent.add(o);
        index(o);
    }

    private void index(CMObject o) {
        byStoreID.put(o.storeID, o);
        if (o.camID != null) {
            byCamID.put(o.camID, o);
        }
    }

    /** A tree prompt value's nested {@code <value>} elements are its child nodes. */
    private static void loadTreeNodes(Element value, CMObject.Parameter parameter) {
        for (Iterator<?> c = value.elementIterator("value"); c.hasNext();) {
            Element child = (Element) c.next();
            parameter.children.computeIfAbsent(value.attributeValue("use"), k -> new ArrayList<String[]>())
                    .add(new String[] { child.attributeValue("use"), child.attributeValue("display", child.attributeValue("use")) });
            loadTreeNodes(child, parameter);
        }
    }

    private static byte[] readFile(String file) throws IOException {
        InputStream in = ContentStore.class.getResourceAsStream(RESOURCE_FOLDER + file);
        if (in == null) {
            throw new IOException("stored output " + RESOURCE_FOLDER + file + " not found");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static List<String> words(String text, String separator) {
        List<String> list = new ArrayList<String>();
        for (String w : text.split(separator)) {
            if (w.trim().length() > 0) {
                list.add(w.trim());
            }
        }
        return list;
    }

    static Calendar parseTime(String text) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        if (text != null) {
            try {
                c.setTime(timeFormat().parse(text));
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a dateTime: " + text);
            }
        }
        return c;
    }

    static String formatTime(Calendar c) {
        return timeFormat().format(c.getTime());
    }

    private static SimpleDateFormat timeFormat() {
        SimpleDateFormat f = new SimpleDateFormat(TIME_FORMAT, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    String newStoreID() {
        StringBuilder id = new StringBuilder("i");
        for (int i = 0; i < 32; i++) {
            id.append("0123456789ABCDEF".charAt(random.nextInt(16)));
        }
        return id.toString();
    }

    // ---- lookups

    CMObject root() {
        return root;
    }

    synchronized CMObject byStoreID(String storeID) {
        return byStoreID.get(storeID);
    }

    synchronized CMObject byCamID(String camID) {
        return byCamID.get(camID);
    }

    synchronized Account account(String user) {
        return accounts.get(user);
    }

    /** The session object of a passport (created on first use); runTimeState objects are added under it. */
    synchronized CMObject session(Account account) {
        CMObject session = sessions.get(account.getPassportId());
        if (session == null) {
            session = new CMObject("session", account.getName(), newStoreID());
            session.account = account;
            session.modificationTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            session.permissions = Arrays.asList("read", "write", "traverse");
            sessions.put(account.getPassportId(), session);
            index(session);
        }
        return session;
    }

    /** Drops the session of a passport that ended, with the objects kept in it. */
    synchronized void endSession(String passport) {
        CMObject session = sessions.remove(passport);
        if (session != null) {
            forget(session);
        }
    }

    private void forget(CMObject o) {
        byStoreID.remove(o.storeID);
        for (CMObject child : o.children) {
            forget(child);
        }
    }

    // ---- access

    /**
     * The caller's permissions on the object: none on another user's personal objects or session,
     * else the object's permissions (all of them for a trusted request).
     */
    static List<String> permissions(CMObject o, Caller caller) {
        if (caller.trusted) {
            return Arrays.asList("read", "write", "execute", "traverse", "setPolicy");
        }
        Account owner = o.owner();
        if (owner != null && !owner.sameUser(caller.account)) {
            return Collections.emptyList();
        }
        return o.permissions();
    }

    static boolean visible(CMObject o, Caller caller) {
        return !permissions(o, caller).isEmpty();
    }

    // ---- changes

    /** Adds a new object of the class under the parent and returns it. */
    synchronized CMObject add(CMObject parent, String objectClass, String name) {
        CMObject o = new CMObject(objectClass, name, newStoreID());
        o.modificationTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        parent.add(o);
        index(o);
        return o;
    }

    synchronized void delete(CMObject o) {
        if (o.parent != null) {
            o.parent.children.remove(o);
        }
        forget(o);
    }

    synchronized void touch(CMObject o) {
        o.modificationTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
}
