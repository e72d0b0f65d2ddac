/*
 * Runs a report as admin, makes its render the dashboard and reads the session cookie set on a
 * later request to find it under dsh; deleting the dashboard puts dsh back to 0. Also checks that
 * a render of another user and a request without a render are refused.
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
 * J11: the legacy dashboard operation; the dashboard render goes to the client in the session
 * cookie (dsh) of the requests that follow.
 */
class DashboardHandlerTest
{
    private static HttpURLConnection open(String user, String password, String query) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + query).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic(user, password));
        return connection;
    }

    private static String text(HttpURLConnection connection) throws Exception
    {
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Header names are compared ignoring case, and the first Set-Cookie value that starts with
     * mob_session= is returned, or an empty string if there is none, so the regex check then fails
     * showing an empty value.
     */
    private static String sessionCookie(HttpURLConnection connection)
    {
        return connection.getHeaderFields().entrySet().stream().filter(e -> "Set-Cookie".equalsIgnoreCase(e.getKey()))
                .flatMap(e -> e.getValue().stream()).filter(c -> c.startsWith("mob_session=")).findFirst().orElse("");
    }

    private static String adminRender() throws Exception
    {
        Matcher m = Pattern.compile("<renderID>(\\d+)</renderID>").matcher(text(open("admin", "admin1", "?mob_op=compileReport&mob_res=iRevenueReport&platform=ANDROID&mob_nac=1")));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void renderOfTheInboxBecomesAndStopsBeingTheDashboard() throws Exception
    {
        String id = adminRender();

        assertTrue(text(open("admin", "admin1", "?mob_op=dashboard&mob_nac=1&mob_ir=" + id)).contains("<response status=\"success\">"));
        // The about request only serves to get the cookie the server sets after the change; its
        // body is read to finish the exchange.
        HttpURLConnection next = open("admin", "admin1", "?mob_op=about&mob_nac=1");
        text(next);
        // dsh= must be followed by the id and then a bar or the closing quote, so id 12 does not
        // match dsh=123.
        assertTrue(sessionCookie(next).matches("mob_session=\".*\\bdsh=" + id + "[|\"].*"), sessionCookie(next));

        // mob_mthd=delete clears the dashboard for the same render.
        text(open("admin", "admin1", "?mob_op=dashboard&mob_nac=1&mob_mthd=delete&mob_ir=" + id));
        next = open("admin", "admin1", "?mob_op=about&mob_nac=1");
        text(next);
        assertTrue(sessionCookie(next).matches("mob_session=\".*\\bdsh=0[|\"].*"), sessionCookie(next));
    }

    @Test
    void renderOfAnotherUserIsRefused() throws Exception
    {
        String reply = text(open("alice", "alice1", "?mob_op=dashboard&mob_nac=1&mob_ir=" + adminRender()));
        // 1165: the render is in admin's inbox, not in alice's.
        assertTrue(reply.contains("<code>1165</code>"), reply);
    }

    @Test
    void renderIsRequired() throws Exception
    {
        String reply = text(open("alice", "alice1", "?mob_op=dashboard&mob_nac=1"));
        // 1136: no render is named in mob_ir.
        assertTrue(reply.contains("<code>1136</code>"), reply);
    }
}
