/*
 * Runs the margin analysis twice as admin, then lists the Sales folder through the /content path
 * in XML and in JSON, the format set by the path's extension, and checks that the item carries the
 * second, latest render.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J6: the REST content listing of a folder, in the format of the path's extension, with the
 * latest render of each item in the user's inbox.
 */
class ContentHandlerTest
{
    private static String get(String query) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + query).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("admin", "admin1"));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Returns the render id from the compileReport reply as a string, ready to be matched in the
     * listings.
     */
    private static String run(String storeID) throws Exception
    {
        Matcher m = Pattern.compile("<renderID>(\\d+)</renderID>").matcher(get("?mob_op=compileReport&mob_res=" + storeID + "&platform=ANDROID&mob_nac=1"));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void folderContentCarriesTheLatestRenderOfEachReport() throws Exception
    {
        // The first render is dropped so that two exist and the listing must pick the later one.
        run("iMarginAnalysis");
        String latest = run("iMarginAnalysis");

        String xml = get("/content.xml?mob_rp=/Public%20Folders/Sales&platform=ANDROID&mob_nac=1");
        assertTrue(xml.contains("<content><item><label>"), xml);
        assertTrue(xml.contains("<storeId>iMarginAnalysis</storeId><cmPath>/content/folder[@name='Sales']/analysis[@name='Margin Analysis']</cmPath>"
                + "<canRead>true</canRead><canExecute>true</canExecute><canTraverse>true</canTraverse><render>" + latest + "</render></item>"), xml);

        // mob_rp has no leading slash here, so the listing must take the folder path in both
        // forms.
        String json = get("/content.json?mob_rp=Public%20Folders/Sales&platform=ANDROID&mob_nac=1");
        // The render id is written as a JSON string, quoted.
        assertTrue(json.startsWith("{\"item\":[") && json.contains("\"render\":\"" + latest + "\""), json);
    }
}
