package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.InboxClient;
import com.norbevia.mobile.server.ReportRunClient;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * J24: a resource of a render in the user's inbox, asked for by its hash as the iOS inbox listing
 * gives it; a hash the user may not have fails with 1165 and the administrator is told by mail.
 */
class ResourceHandlerTest
{
    @Test
    void pageOfARenderInTheInboxIsServedByItsHash() throws Exception
    {
        // The render must be awaited before its resources are listed, or the inbox may not have
        // its pages yet.
        int renderId = ReportRunClient.renderId(ReportRunClient.get("?mob_op=compileReport&mob_nac=1&mob_waitfor=10&mob_res=iRevenueReport"));
        ReportRunClient.awaitRender(renderId);
        Map<String, String> resources = InboxClient.resources(renderId);

        // Pages are found by file name only to get the hash that the inbox listing gives out. That
        // hash is what the resource request takes.
        String page = InboxClient.resource(resources.get("p1i.html"));
        assertTrue(page.contains("<h1>Revenue by Region</h1>") && page.contains("<p>Page 1</p>"), page);
    }

    @Test
    void unknownHashFailsAndTheAdministratorIsTold() throws Exception
    {
        // The mail listener is set up before the failing request, so a notice sent while that
        // request runs cannot be missed.
        CompletableFuture<String> mail = InboxClient.nextMail("no-such-hash");
        String reply = InboxClient.resource("no-such-hash");
        assertTrue(reply.contains("<code>1165</code>"), reply);

        String transcript = mail.get(30, TimeUnit.SECONDS);
        assertTrue(transcript.contains("RCPT TO:<admin@localhost>") && transcript.contains("Error Code</th><td>1165</td>"), transcript);
    }
}
