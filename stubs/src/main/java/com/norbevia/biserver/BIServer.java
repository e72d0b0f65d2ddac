// Stand-in for the BI server that hosts the mobile service: Content Manager, sign-on, report service, index search, report data service, viewer and the push targets, all answered from the content data in biserver/content.xml.
package com.norbevia.biserver;

import com.norbevia.developer.schemas.bibus._3.BIBusServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public final class BIServer {
    static final String CONTENT_DATA = ContentStore.RESOURCE_FOLDER + "content.xml";

    private static ContentStore store;

    private BIServer() {
    }

    /** The content store, loaded from the content data on first use. */
    static synchronized ContentStore store() {
        if (store == null) {
            try {
                store = ContentStore.load(CONTENT_DATA);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return store;
    }

    /**
     * Loads the content data, registers the bus backend (BIBusServer.register) and adds the BI
     * server's HTTP routes to http: on dispatcherPath itself the Content Manager's SOAP requests
     * (POST with a SOAPAction header) and the viewer's form posts (b_action=norbeviaViewer), under
     * dispatcherPath + "/viewerOutput/" the viewer's active report outputs, under dispatcherPath +
     * "/atom" the content feed, under dispatcherPath + "/rds" the report data service, and on
     * dispatcherPath + "/icd/webres" the list of the web content resources of a container, one path a
     * line (the stand-in holds no web content, so the list is empty).
     */
    public static void install(HttpServer http, String dispatcherPath) {
        ContentManager cm = new ContentManager(store());
        BIBusServer.register(new BusBackend(cm));
        CMSoap soap = new CMSoap(cm);
        Viewer viewer = new Viewer(cm, dispatcherPath);
        Repository repository = new Repository(cm);
        ReportDataService rds = new ReportDataService(cm);
        AtomFeed atom = new AtomFeed(cm, dispatcherPath);
        http.createContext(dispatcherPath, exchange -> serve(exchange, () -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = Http.body(exchange);
            if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestHeaders().getFirst("SOAPAction") != null) {
                soap.handle(exchange, body);
                return;
            }
            if (path.startsWith(dispatcherPath + Repository.PATH)) {
                repository.handle(exchange, exchange.getRequestURI().getRawPath().substring((dispatcherPath + Repository.PATH).length()));
                return;
            }
            if (path.equals(dispatcherPath + AtomFeed.PATH) || path.startsWith(dispatcherPath + AtomFeed.PATH + "/")) {
                atom.handle(exchange, exchange.getRequestURI().getRawPath().substring(dispatcherPath.length()));
                return;
            }
            if (path.startsWith(dispatcherPath + Viewer.OUTPUT_PATH)) {
                viewer.output(exchange, path.substring((dispatcherPath + Viewer.OUTPUT_PATH).length()));
                return;
            }
            Map<String, String> form = Http.form(exchange, body);
            if (path.equals(dispatcherPath) && "norbeviaViewer".equals(form.get("b_action"))) {
                viewer.handle(exchange, form);
                return;
            }
            if (path.equals(dispatcherPath + "/icd/webres")) {
                Http.send(exchange, 200, "text/plain; charset=utf-8", new byte[0]);
                return;
            }
            Http.send(exchange, 404, "text/plain; charset=utf-8", Http.utf8("the BI server stand-in does not serve " + path));
        }));
        String rdsPath = dispatcherPath + "/rds/";
        http.createContext(rdsPath, exchange -> serve(exchange,
                () -> rds.handle(exchange, exchange.getRequestURI().getRawPath().substring(rdsPath.length()), Http.body(exchange))));
    }

    /** Starts the Apple push and BlackBerry push stand-in listeners on the given ports (each records what it receives). */
    public static void startPushListeners(int apnsPort, int mdsPort) throws IOException {
        PushListeners.startApns(apnsPort);
        PushListeners.startMds(mdsPort);
    }

    /** What the push listeners received, one line each ("apns <token> <payload>", "mds <pin> <body>"). */
    public static List<String> receivedPushes() {
        return PushListeners.received();
    }

    private interface Work {
        void run() throws IOException;
    }

    private static void serve(HttpExchange exchange, Work work) throws IOException {
        try {
            work.run();
        } catch (RuntimeException e) {
            System.err.println("ERROR biserver request " + exchange.getRequestURI() + " failed: " + e);
            e.printStackTrace();
            Http.send(exchange, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }
}
