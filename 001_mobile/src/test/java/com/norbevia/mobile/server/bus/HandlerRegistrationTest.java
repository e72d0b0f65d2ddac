/*
 * Sends every listed operation name as mob_op and every listed path, as admin, to the running test
 * server. It fails if any reply carries the "no operation specified" text. The last check sends
 * "web" and requires that text, which shows the check can fail.
 */
package com.norbevia.mobile.server.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Issue 9: every operation name and PATH_INFO pattern that processors/handlers.groovy and
 * admin.groovy register reaches its handler; an unmatched request ends in "no operation specified".
 */
class HandlerRegistrationTest
{
    /**
     * Some names contain spaces, which is why each one is URL-encoded before use.
     */
    private static final String[] OPERATIONS = { "about", "getSettings", "status", "browsePortal", "browseAtomFeed", "search",
            "favourite", "dashboard", "deleteRender", "compileReport", "ccs", "browseTreePrompt", "renderInProgress", "renderStatus",
            "viewRender", "downloadDB", "downloadZoom", "getKey", "drillThrough", "drillThrough3", "drillUpDown", "reverseGeocode",
            "chunkRequest", "resource", "history", "most recent viewed", "ImageThumbnailHandler", "notification", "Saved Output",
            "nextPageHandler", "changeTabHandler" };

    private static final String[] PATHS = { "/mobile_interface.js", "/renders/1/pages/0", "/node/renderinprogress/1", "/user/1/home",
            "/user/fav/iRevenueReport", "/user/1/inbox/cm:x", "/report/store:iRevenueReport", "/report/ccs/store:iRegionReport/x",
            "/content.xml", "/skins/browse", "/admin/sessions" };

    /**
     * Returns "status body" for any status, so the caller can search a failure reply as well as a
     * success.
     */
    private static String reply(String url) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Without this, a redirect would be followed and the target's reply judged instead of the
        // handler's own.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", TestServer.basic("admin", "admin1"));
        int status = connection.getResponseCode();
        // Replies of 400 or above are read from the error stream because getInputStream throws for
        // them; ISO-8859-1 maps every byte, so decoding never fails.
        return status + " " + new String((status < 400 ? connection.getInputStream() : connection.getErrorStream()).readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    @Test
    void everyRegisteredOperationAndPathReachesAHandler() throws Exception
    {
        String service = TestServer.start();
        for (String operation : OPERATIONS) {
            String reply = reply(service + "?mob_nac=1&mob_op=" + URLEncoder.encode(operation, "UTF-8"));
            assertFalse(reply.contains("no operation specified"), operation + ": " + reply);
        }
        for (String path : PATHS) {
            String reply = reply(service + path + "?mob_nac=1");
            assertFalse(reply.contains("no operation specified"), path + ": " + reply);
        }
        assertEquals(true, reply(service + "?mob_nac=1&mob_op=web").contains("no operation specified"));
    }
}
