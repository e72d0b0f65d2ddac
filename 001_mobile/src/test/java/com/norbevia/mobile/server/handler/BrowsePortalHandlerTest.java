/*
 * Sends requests as alice to the server that TestServer starts, browsing the root and the Sales
 * folder with browsePortal, and compiles a prompted report to read its prompt description. get
 * checks for status 200 before handing back the connection, so each test reads a body only from a
 * successful reply.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.Inflater;

import org.junit.jupiter.api.Test;

/**
 * J5 and the prompt step of J13 against the stand-in BI server's content data
 * (stubs/src/main/resources/biserver/content.xml), with the server started as the start command
 * does.
 */
class BrowsePortalHandlerTest
{
    /**
     * The 200 check here makes a failing operation fail the test at the request itself rather than
     * at a missing string later.
     */
    private static HttpURLConnection get(String query) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + query).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("alice", "alice1"));
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    private static String text(HttpURLConnection connection) throws Exception
    {
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void signedOnUserBrowsesTheRootAndAFolderOfTheContentData() throws Exception
    {
        String root = text(get("?mob_op=browsePortal&mob_rp=/"));
        assertTrue(root.contains("<label>My Revenue View</label>") && root.contains("<storeId>iPublicFolders</storeId>"), root);

        // The space in the folder name is sent percent-encoded as %20.
        String sales = text(get("?mob_op=browsePortal&mob_rp=/Public%20Folders/Sales"));
        assertTrue(sales.contains("<label>Revenue by Region</label><itemType>report</itemType>"), sales);
        assertTrue(sales.contains("<storeId>iOrdersQuery</storeId>") && sales.contains("<itemType>interactiveReport</itemType>")
                && sales.contains("<itemType>dashboard</itemType>"), sales);
        assertFalse(sales.contains("Archive"), "a hidden folder is not listed: " + sales);
    }

    @Test
    void runningAPromptedReportFirstDescribesItsOpenParameter() throws Exception
    {
        HttpURLConnection connection = get("?mob_op=compileReport&mob_res=iRegionReport&platform=ANDROID");
        // A report with an open parameter answers with a compressed prompt description instead of
        // a render.
        assertEquals("application/x-mob-promptcompressed", connection.getContentType());

        // Inflater with its default settings reads zlib-wrapped deflate data; the loop inflates up
        // to 4096 bytes at a time and appends them until the stream ends.
        Inflater inflater = new Inflater();
        inflater.setInput(connection.getInputStream().readAllBytes());
        ByteArrayOutputStream description = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!inflater.finished()) {
            description.write(buffer, 0, inflater.inflate(buffer));
        }
        String prompts = description.toString(StandardCharsets.UTF_8);
        // The pRegion name, the South value and the storeid attribute show that the description
        // belongs to iRegionReport.
        assertTrue(prompts.contains("<rds:name>pRegion</rds:name>") && prompts.contains("<rds:useValue>South</rds:useValue>")
                && prompts.contains("storeid=\"iRegionReport\""), prompts);
    }
}
