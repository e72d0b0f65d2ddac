/*
 * Sends mob_op=search requests as two users and checks the XML and JSON replies. The results
 * depend on the user: a view owned by the non-administrator account appears only in that account's
 * results. An iOS search also lists a report's saved outputs. A request with no query term is
 * refused with 1136.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J8: search. Without the product edition the index search is skipped and the Content Manager
 * keyword query answers.
 */
class SearchHandlerTest
{
    /**
     * The response code is not checked: an error status makes getInputStream throw, which fails
     * the test.
     */
    private static String get(String user, String password, String query) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + query).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic(user, password));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void keywordFindsTheReportsTheUserMaySee() throws Exception
    {
        String xml = get("alice", "alice1", "?mob_op=search&mob_q=Revenue&mob_nac=1");
        // count must equal the number of <report> elements. Three reports split the reply into
        // four pieces, and 4 − 1 = 3.
        assertTrue(xml.contains("<count>" + (xml.split("<report>").length - 1) + "</count>"), xml);
        assertTrue(xml.contains("<report><label>My Revenue View</label>") && xml.contains("<storeId>iRevenueView</storeId><itemType>reportView</itemType>"), xml);

        // The plain q parameter and mob_fmt=json are used here, and the count is sent as a quoted
        // JSON string.
        String other = get("admin", "admin1", "?mob_op=search&q=Revenue&mob_fmt=json&mob_nac=1");
        assertTrue(other.startsWith("{") && other.contains("\"count\":\"") && other.contains("\"label\":\"Revenue by Region\""), other);
        assertFalse(other.contains("My Revenue View"), "alice's own view is not admin's: " + other);
    }

    @Test
    void iosSearchListsTheSavedOutputsOfAReport() throws Exception
    {
        // %20 encodes the space in "Revenue by", and mob_pf=IOS asks for each report's output
        // list.
        String xml = get("admin", "admin1", "?mob_op=search&mob_q=Revenue%20by&mob_pf=IOS&mob_nac=1");
        assertTrue(xml.contains("<label>Revenue by Region</label>") && xml.contains("<output savedOutputType=\"PDF\" storeId=\"iRevenueSavedPDF\""), xml);
    }

    @Test
    void searchWithoutQueryIsRefused() throws Exception
    {
        String xml = get("alice", "alice1", "?mob_op=search&mob_nac=1");
        // The error names the missing parameter mob_q along with code 1136.
        assertTrue(xml.contains("<code>1136</code><param>mob_q</param>"), xml);
    }
}
