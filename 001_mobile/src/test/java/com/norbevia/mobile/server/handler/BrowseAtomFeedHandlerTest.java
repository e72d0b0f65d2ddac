/*
 * Fetches the feed as alice through the browseAtomFeed operation and walks it from the top down to
 * a report, pulling each entry's text/html link out of the returned XML with a regex and passing
 * it back as the next request. Along the way it checks that ids are cut, a hidden folder is left
 * out and a report has no entries, and that an error of the content service reaches the client.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J7: the Atom feed of the BI server's content service (CPSService), cut down to what clients use,
 * browsed from the top by following each entry's text/html link.
 */
class BrowseAtomFeedHandlerTest
{
    /**
     * Without a link the operation returns the top of the feed; a given link is URL-encoded into
     * mob_alink because it is a path with slashes and other reserved characters.
     */
    private static String feed(String atomLink) throws Exception
    {
        String query = "?mob_op=browseAtomFeed&mob_nac=1" + (atomLink == null ? "" : "&mob_alink=" + URLEncoder.encode(atomLink, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + query).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("alice", "alice1"));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Finds the entry with the given title and returns its href; the updated element between title
     * and link is optional. The title goes into the pattern unescaped, so it must hold no regex
     * metacharacters.
     */
    private static String link(String feed, String title)
    {
        Matcher m = Pattern.compile("<atom:title>" + title + "</atom:title>\\s*(?:<atom:updated>[^<]*</atom:updated>\\s*)?"
                + "<atom:link rel=\"alternate\" type=\"text/html\" href=\"([^\"]+)\"/>").matcher(feed);
        assertTrue(m.find(), title + " has no link: " + feed);
        return m.group(1);
    }

    @Test
    void clientBrowsesTheFeedByFollowingTheEntryLinks() throws Exception
    {
        String top = feed(null);
        assertTrue(top.contains("<cm:storeID>iAliceRevenueView</cm:storeID>") && top.contains("<cm:objectClass>content</cm:objectClass>"), top);
        assertFalse(top.contains("<atom:id>"), "ids are cut from the feed: " + top);

        String publicFolders = feed(link(top, "Public Folders"));
        String sales = feed(link(publicFolders, "Sales"));
        assertTrue(sales.contains("<cm:searchPath>/content/folder[@name='Sales']/report[@name='Revenue by Region']</cm:searchPath>"), sales);
        assertFalse(sales.contains("Archive"), "a hidden folder is not listed: " + sales);

        String report = feed(link(sales, "Revenue by Region"));
        assertTrue(report.contains("<atom:title>Revenue by Region</atom:title>") && !report.contains("<atom:entry>"), "a report is a leaf: " + report);
    }

    @Test
    void errorOfTheContentServiceFailsTheRequest() throws Exception
    {
        // A store id the content service does not know gives its error code 1160 and the name
        // cmObjectNotFound in the reply.
        String reply = feed("/p2pd/servlet/dispatch/atom/cm/iNoSuchObject");
        assertTrue(reply.contains("<code>1160</code>") && reply.contains("cmObjectNotFound"), reply);
    }
}
