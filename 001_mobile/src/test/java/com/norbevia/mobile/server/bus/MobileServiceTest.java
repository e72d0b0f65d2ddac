/*
 * Drives the test server over HTTP with basic authentication to check session handling, refusals
 * and render deletion. The helpers open a request, read its body or pull a render id out of a
 * reply. Each test makes its assertions on XML bodies, Set-Cookie headers and the admin session
 * listing.
 */
package com.norbevia.mobile.server.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * J1: admission of every request (capability, input validation), the user session with its
 * session cookie, its last access refreshed by every request, and sync content, and renders deleted
 * through mob_del.
 */
class MobileServiceTest
{
    /**
     * The status is always asserted to be 200, which includes the refusal and validation replies
     * later tests expect, so failures are reported in the body, not the status.
     */
    private static HttpURLConnection open(String user, String password, String query, String cookie) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + query).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic(user, password));
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    private static String text(HttpURLConnection connection) throws Exception
    {
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String admin(String query) throws Exception
    {
        return text(open("admin", "admin1", query, null));
    }

    private static String renderOf(String runReply)
    {
        // Only the first renderID in the reply is taken; a reply without one fails the test, with
        // the reply as the message.
        Matcher m = Pattern.compile("<renderID>(\\d+)</renderID>").matcher(runReply);
        assertTrue(m.find(), runReply);
        return m.group(1);
    }

    @Test
    void signedOnUserGetsTheSessionCookieAndSyncContent() throws Exception
    {
        // The request cookie carries a device id and a platform, and the test expects both echoed
        // in the reply's session cookie.
        HttpURLConnection connection = open("alice", "alice1", "?mob_op=about", "mob_session=\"di=device-j1|p=IOS\"");
        String body = text(connection);
        assertTrue(body.contains("<about>") && body.contains("<nextCall seconds=") && body.contains("<s2>"), body);

        // Header names are compared case-insensitively, and the status line's null key simply does
        // not match.
        List<String> cookies = connection.getHeaderFields().entrySet().stream().filter(e -> "Set-Cookie".equalsIgnoreCase(e.getKey()))
                .flatMap(e -> e.getValue().stream()).collect(Collectors.toList());
        // When no session cookie is present, the fallback string makes the failure show every
        // cookie that did arrive.
        String session = cookies.stream().filter(c -> c.startsWith("mob_session=")).findFirst().orElse("none in " + cookies);
        for (String property : new String[] { "uid=", "un=CAMID*28*22local*3Au*3Aalice*22*29", "dn=Alice+Adams", "esm=2", "di=device-j1", "p=IOS" }) {
            assertTrue(session.contains(property), property + " missing: " + session);
        }
    }

    @Test
    void sessionInUseHasItsLastAccessRefreshed() throws Exception
    {
        Pattern lastAccessed = Pattern.compile("lastAccessed=\"([^\"]+)\"");
        Matcher before = lastAccessed.matcher(admin("/admin/sessions/~?mob_nac=1"));
        assertTrue(before.find());
        // Waiting just over a second makes the two readings differ even if the timestamp is only
        // kept to the second.
        Thread.sleep(1100);
        Matcher after = lastAccessed.matcher(admin("/admin/sessions/~?mob_nac=1"));
        assertTrue(after.find());
        assertNotEquals(before.group(1), after.group(1));
    }

    @Test
    void userWithoutTheMobileCapabilityIsRefused() throws Exception
    {
        String body = text(open("bob", "bob1", "?mob_op=about", null));
        assertTrue(body.contains("<response status=\"failure\"><error><code>1175</code>"), body);
    }

    @Test
    void parameterHoldingScriptIsRejectedByInputValidation() throws Exception
    {
        String body = text(open("alice", "alice1", "?mob_op=search&mob_q=" + URLEncoder.encode("<script>alert(1)</script>", "UTF-8"), null));
        assertTrue(body.contains("<code>1000</code>") && body.contains("failed validation"), body);
    }

    @Test
    void mobDelDeletesTheListedRenderWithItsDuplicates() throws Exception
    {
        // The same report is compiled twice with the same resource and platform, which gives two
        // renders; only the second is checked in the home listing before deletion.
        String first = renderOf(admin("?mob_op=compileReport&mob_res=iOrdersQuery&platform=ANDROID&mob_nac=1"));
        String second = renderOf(admin("?mob_op=compileReport&mob_res=iOrdersQuery&platform=ANDROID&mob_nac=1"));
        assertTrue(admin("/user/home?platform=ANDROID").contains("<render id=\"" + second + "\""));

        // Only the first id is passed to mob_del, yet afterwards neither render may be listed.
        admin("?mob_op=about&mob_nac=1&mob_del=" + first);

        String home = admin("/user/home?platform=ANDROID");
        assertFalse(home.contains("<render id=\"" + first + "\"") || home.contains("<render id=\"" + second + "\""), home);
    }
}
