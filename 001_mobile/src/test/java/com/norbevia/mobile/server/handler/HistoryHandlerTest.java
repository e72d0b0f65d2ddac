/*
 * Runs a report as the admin user and then reads the history twice, as the default short XML list
 * and as the full list in JSON. Both lists must hold entries for that run. An unknown list type
 * gets error code 1137.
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
 * J31: the user's history, the short list (finished runs, views) and the full list.
 */
class HistoryHandlerTest
{
    private static String get(String query) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + query).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("admin", "admin1"));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void runOfAReportIsInTheHistory() throws Exception
    {
        // find takes the first renderID in the compileReport reply, and its digits tie the short
        // list's entry to this very run.
        Matcher m = Pattern.compile("<renderID>(\\d+)</renderID>").matcher(get("?mob_op=compileReport&mob_res=iOrdersQuery&platform=ANDROID&mob_nac=1"));
        assertTrue(m.find());
        // The entry prefix stops before the timestamp, since the time differs per run.
        String finished = "<renderLabel>Orders Query</renderLabel><storeID>iOrdersQuery</storeID><timestamp>";

        String shortList = get("?mob_op=history&mob_nac=1");
        assertTrue(shortList.startsWith("<?xml") && shortList.contains("<histories><count>"), shortList);
        assertTrue(shortList.contains(finished) && shortList.contains("<renderID>" + m.group(1) + "</renderID><details>Finished running Orders Query</details>"), shortList);

        // mob_hslt=full asks for the full list and mob_fmt=json for the JSON form, in which the
        // started-running entry must appear.
        String fullList = get("?mob_op=history&mob_hslt=full&mob_hss=first&mob_fmt=json&mob_nac=1");
        assertTrue(fullList.startsWith("{\"histories\":") && fullList.contains("\"details\":\"Started running Orders Query\""), fullList);
    }

    @Test
    void unknownListTypeIsAnInvalidParameter() throws Exception
    {
        String reply = get("?mob_op=history&mob_hslt=everything&mob_nac=1");
        assertTrue(reply.contains("<code>1137</code>"), reply);
    }
}
