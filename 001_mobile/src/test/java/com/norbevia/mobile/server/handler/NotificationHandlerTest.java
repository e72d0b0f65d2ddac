package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.InboxClient;
import com.norbevia.mobile.server.ReportRunClient;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * J33: a user's note to the administrator (mob_bdy, with the render mob_ir and the client's time
 * mob_timeStamp) is mailed to the administrators of the settings; the client gets a plain
 * success reply.
 */
class NotificationHandlerTest
{
    @Test
    void noteArrivesAsMailAndIsAnsweredWithSuccess() throws Exception
    {
        // The wait for the mail is set up before the note is sent, so a quick delivery cannot be
        // missed.
        CompletableFuture<String> mail = InboxClient.nextMail("the totals look doubled");
        // The note text in mob_bdy is URL-encoded.
        String reply = ReportRunClient.get("?mob_op=notification&mob_nac=1&mob_ir=3&mob_timeStamp=2026-12-01T10:00:00&mob_bdy=the%20totals%20look%20doubled");
        assertTrue(reply.contains("<response status=\"success\">"), reply);

        // The SMTP transcript must show the administrator recipient and, in the HTML table, the
        // user's CAM ID with its quotes escaped and the client's time unchanged.
        String transcript = mail.get(30, TimeUnit.SECONDS);
        assertTrue(transcript.contains("RCPT TO:<admin@localhost>") && transcript.contains("CAM ID</th><td>CAMID(&quot;local:u:alice&quot;)</td>")
                && transcript.contains("Client Timestamp</th><td>2026-12-01T10:00:00</td>"), transcript);
    }
}
