// Stand-in for the BI server's content feed at <dispatcher>/atom: the content store as Atom feeds, one per folder, for the caller of the cam_passport cookie.
package com.norbevia.biserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * {@code <dispatcher>/atom} answers the feed of the caller's top level (the objects of the personal
 * folder, then the content root, as a portal lists them); {@code <dispatcher>/atom/cm/<storeID>} the
 * feed of that object's children when it is a container (content root, folder, package), an empty
 * feed otherwise. Only objects the caller may see and that are not hidden are listed. Each entry has
 * atom:id, atom:title, atom:updated, the link to its own feed (rel alternate, type text/html, a path
 * on the server) and cm:searchPath, cm:storeID, cm:objectClass. A request without a valid passport
 * gets 403, an unknown object 404, each with an error element (code, message) in the feed.
 */
final class AtomFeed {
    static final String PATH = "/atom";
    private static final String OBJECT_PATH = PATH + "/cm/";
    private static final String ATOM_NS = "http://www.w3.org/2005/Atom";
    private static final String CM_NS = "http://developer.norbevia.com/schemas/bibus/3/";
    private static final List<String> CONTAINERS = Arrays.asList("content", "folder", "package");

    private final ContentManager cm;
    private final String dispatcherPath;

    AtomFeed(ContentManager cm, String dispatcherPath) {
        this.cm = cm;
        this.dispatcherPath = dispatcherPath;
    }

    /** path: what follows the dispatcher path, i.e. /atom or /atom/cm/<storeID>. */
    void handle(HttpExchange exchange, String path) throws IOException {
        String passport = Http.cookie(exchange, "cam_passport");
        Account account = passport == null ? null : SignOn.account(passport);
        if (account == null) {
            send(exchange, 403, error("camAuthUnrecoverable InvalidCredentials", "The request carries no valid passport; sign on again."));
            return;
        }
        Caller caller = Caller.of(account);
        String title;
        String id;
        List<CMObject> entries = new ArrayList<CMObject>();
        if (path.startsWith(OBJECT_PATH)) {
            CMObject o = cm.store().byStoreID(Http.decode(path.substring(OBJECT_PATH.length())));
            if (o == null || !ContentStore.visible(o, caller)) {
                send(exchange, 404, error("cmObjectNotFound", "No object at " + path));
                return;
            }
            title = o.name;
            id = o.storeID;
            if (CONTAINERS.contains(o.objectClass)) {
                addListed(entries, o.children, caller);
            }
        } else if (path.equals(PATH)) {
            title = account.getName();
            id = "root";
            addListed(entries, account.getObject().children, caller);
            for (CMObject top : cm.store().root().children) {
                if ("content".equals(top.objectClass)) {
                    addListed(entries, Arrays.asList(top), caller);
                }
            }
        } else {
            send(exchange, 404, error("cmObjectNotFound", "No feed at " + path));
            return;
        }
        StringBuilder feed = new StringBuilder(head());
        feed.append("<atom:id>").append(Http.xmlEscape(id)).append("</atom:id>");
        feed.append("<atom:title>").append(Http.xmlEscape(title)).append("</atom:title>");
        for (CMObject o : entries) {
            feed.append("<atom:entry>");
            feed.append("<atom:id>").append(Http.xmlEscape(o.storeID)).append("</atom:id>");
            feed.append("<atom:title>").append(Http.xmlEscape(o.name)).append("</atom:title>");
            feed.append("<atom:updated>").append(ContentStore.formatTime(o.modificationTime)).append("</atom:updated>");
            feed.append("<atom:link rel=\"alternate\" type=\"text/html\" href=\"").append(Http.xmlEscape(dispatcherPath + OBJECT_PATH + o.storeID)).append("\"/>");
            feed.append("<cm:searchPath>").append(Http.xmlEscape(o.searchPath())).append("</cm:searchPath>");
            feed.append("<cm:storeID>").append(Http.xmlEscape(o.storeID)).append("</cm:storeID>");
            feed.append("<cm:objectClass>").append(o.objectClass).append("</cm:objectClass>");
            feed.append("</atom:entry>");
        }
        send(exchange, 200, feed.append("</atom:feed>").toString());
    }

    private static void addListed(List<CMObject> entries, List<CMObject> objects, Caller caller) {
        for (CMObject o : objects) {
            if (!o.hidden && ContentStore.visible(o, caller)) {
                entries.add(o);
            }
        }
    }

    private static String head() {
        return "<atom:feed xmlns:atom=\"" + ATOM_NS + "\" xmlns:cm=\"" + CM_NS + "\">";
    }

    private static String error(String code, String message) {
        return head() + "<error><code>" + Http.xmlEscape(code) + "</code><message>" + Http.xmlEscape(message) + "</message></error></atom:feed>";
    }

    private static void send(HttpExchange exchange, int status, String feed) throws IOException {
        Http.send(exchange, status, "application/atom+xml; charset=utf-8", Http.utf8(feed));
    }
}
