// Stand-in for the BI server's repository service (<dispatcher>/repository/sid/cm/oid/<storeID>/...): the data of a saved output and the Atom feed of its chart images.
package com.norbevia.biserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

/**
 * {@code .../<storeID>/content} answers the saved output's data with the content type of its
 * format; {@code .../<storeID>/images} answers an Atom feed with one entry (link href,
 * defaultName) per chart image stored with the output (stored format "chart"), and
 * {@code .../<storeID>/chart/<n>} that image (as a layout-data page shows it too). The caller is
 * the account of the cam_passport cookie and must be allowed to read the output.
 */
final class Repository {
    static final String PATH = "/repository/sid/cm/oid/";

    private final ContentManager cm;

    Repository(ContentManager cm) {
        this.cm = cm;
    }

    /** path: what follows the repository path, i.e. <storeID>/content or <storeID>/images. */
    void handle(HttpExchange exchange, String path) throws IOException {
        String passport = Http.cookie(exchange, "cam_passport");
        Account account = passport == null ? null : SignOn.account(passport);
        int slash = path.indexOf('/');
        if (account == null || slash < 0) {
            Http.send(exchange, account == null ? 403 : 404, "text/plain; charset=utf-8", Http.utf8("repository: no passport or no object in " + path));
            return;
        }
        String storeID = Http.decode(path.substring(0, slash));
        try {
            CMObject output = StoredReports.readable(cm, Caller.of(account), "storeID(\"" + storeID + "\")");
            if (path.endsWith("/content") && output.output("data") != null) {
                Http.send(exchange, 200, CMItemXml.contentType(output.property("format")), output.output("data").get(0));
            } else if (path.endsWith("/images")) {
                StringBuilder feed = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\">");
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getHttpContext().getPath() + PATH + storeID + "/chart/";
                if (output.output("chart") != null) {
                    for (int i = 0; i < output.output("chart").size(); i++) {
                        feed.append("<entry><link href=\"").append(base).append(i).append("\"/><defaultName>chart").append(i).append(".png</defaultName></entry>");
                    }
                }
                Http.send(exchange, 200, "application/atom+xml; charset=utf-8", Http.utf8(feed.append("</feed>").toString()));
            } else if (path.contains("/chart/") && output.output("chart") != null) {
                int index = Integer.parseInt(path.substring(path.lastIndexOf('/') + 1));
                Http.send(exchange, 200, "image/png", output.output("chart").get(index));
            } else {
                Http.send(exchange, 404, "text/plain; charset=utf-8", Http.utf8("repository: nothing at " + path));
            }
        } catch (CMFault fault) {
            Http.send(exchange, 404, "text/plain; charset=utf-8", Http.utf8(fault.getMessage()));
        }
    }
}
