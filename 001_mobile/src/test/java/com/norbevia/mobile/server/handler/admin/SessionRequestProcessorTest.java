/*
 * Checks the session admin routes through ReportRunClient. As the administrator it lists the
 * cached sessions and describes the caller's own session under ~. Two refusals follow: one for a
 * user without administration, one for a session path other than ~. admin sends the
 * administrator's credentials and returns the body as UTF-8 text, so refusals are read as reply
 * text carrying an error code.
 */
package com.norbevia.mobile.server.handler.admin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J38 (processors/admin.groovy): GET /mobileService/admin/sessions lists the cached sessions;
 * /sessions/~ describes the caller's own session with the namespaces it is signed on to. Only mobile
 * administrators may use the admin routes.
 */
class SessionRequestProcessorTest
{
    private static String admin(String pathAndQuery) throws Exception
    {
        return new String(ReportRunClient.read(ReportRunClient.send("admin", "admin1", pathAndQuery, null).getInputStream()), StandardCharsets.UTF_8);
    }

    @Test
    void sessionsAreListedAndTheOwnOneDescribed() throws Exception
    {
        String sessions = admin("/admin/sessions?mob_nac=1");
        assertTrue(sessions.contains("<sessions>") && sessions.contains("displayName=\"Ada Admin\""), sessions);

        // ~ stands for the caller's own session; its description must list the local namespace,
        // XML-escaped in the searchPath attribute.
        String own = admin("/admin/sessions/~?mob_nac=1");
        assertTrue(own.contains("<session ") && own.contains("displayName=\"Ada Admin\"")
                && own.contains("<namespace searchPath=\"CAMID(&quot;local&quot;)\" name=\"local\"/>"), own);
    }

    @Test
    void mobileUserWithoutAdministrationIsRefused() throws Exception
    {
        // Same route with the non-administrator user's credentials: the reply must carry code 1182
        // and no session list.
        String reply = new String(ReportRunClient.read(ReportRunClient.send("alice", "alice1", "/admin/sessions?mob_nac=1", null).getInputStream()), StandardCharsets.UTF_8);
        assertTrue(reply.contains("<code>1182</code>") && !reply.contains("<sessions>"), reply);
    }

    @Test
    void otherSessionIsNotDescribed() throws Exception
    {
        // A session name other than ~ is expected to be answered as an invalid resource path with
        // code 1152, naming the path it refused.
        String reply = admin("/admin/sessions/someone?mob_nac=1");
        assertTrue(reply.contains("<code>1152</code>") && reply.contains("Invalid resource path: sessions/someone"), reply);
    }
}
