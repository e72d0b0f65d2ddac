/*
 * Runs iRevenueReport as the admin user and views the first page of its render through the render
 * path. It then asks for the most recently viewed list and checks that this render's view entry
 * comes first.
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
 * J31: the most recently viewed renders, recorded when a page of a render is viewed.
 */
class MRVHandlerTest
{
    private static String get(String query) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + query).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("admin", "admin1"));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void viewedPageLeadsTheMostRecentlyViewed() throws Exception
    {
        Matcher m = Pattern.compile("<renderID>(\\d+)</renderID>").matcher(get("?mob_op=compileReport&mob_res=iRevenueReport&platform=ANDROID&mob_nac=1"));
        assertTrue(m.find());
        get("/renders/" + m.group(1) + "/pages/1.html?platform=ANDROID");

        // The operation name holds spaces, sent URL-encoded as %20.
        String viewed = get("?mob_op=most%20recent%20viewed&mob_nac=1");
        assertTrue(viewed.contains("<history><historyID>") && viewed.contains("<renderLabel>Revenue by Region</renderLabel>"), viewed);
        // The entry's position must equal that of the first renderID in the reply, which proves it
        // leads the list rather than just appearing in it.
        assertTrue(viewed.indexOf("<renderID>" + m.group(1) + "</renderID><details>Viewed Revenue by Region</details>") == viewed.indexOf("<renderID>"), "latest first: " + viewed);
    }
}
