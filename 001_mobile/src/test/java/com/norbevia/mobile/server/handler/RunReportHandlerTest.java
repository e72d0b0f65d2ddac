/*
 * Sends compileReport the way native clients do and checks each outcome. When the prompt answers
 * are posted in the mob_bdy field, the run produces a page database read through downloadDB. A
 * report without prompts runs at once. Adding mob_fmt returns the run's raw output in the response
 * body. An unknown report is refused with code 1101.
 */
package com.norbevia.mobile.server.handler;

import static com.norbevia.mobile.server.ReportRunClient.PROMPT_ANSWERS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J13: compileReport as the native clients send it, against the stand-in report data service.
 */
class RunReportHandlerTest
{
    @Test
    void promptedReportAnsweredInTheBodyRunsIntoAPageDatabase() throws Exception
    {
        // The prompt answers travel as the mob_bdy form field, and mob_waitfor=6 lets the reply
        // wait before it names the render.
        String reply = ReportRunClient.post("?mob_op=compileReport&mob_nac=1&mob_waitfor=6&mob_res=iRegionReport&platform=ANDROID",
                "mob_bdy", PROMPT_ANSWERS);
        assertTrue(reply.contains("<render><renderID>"), reply);
        int renderId = ReportRunClient.renderId(reply);
        ReportRunClient.awaitRender(renderId, "ANDROID");

        // mob_ip=0 is the first page's index; ISO-8859-1 keeps every byte as one char so the
        // binary database can be searched as text.
        String page = new String(ReportRunClient.bytes("?mob_op=downloadDB&platform=ANDROID&mob_ip=0&mob_ir=" + renderId), StandardCharsets.ISO_8859_1);
        assertTrue(page.contains("Revenue for the region") && page.contains("January"), "the answered report's first page");
    }

    @Test
    void reportWithoutPromptsRunsStraightAway() throws Exception
    {
        String reply = ReportRunClient.get("?mob_op=compileReport&mob_nac=1&mob_res=iOrdersQuery&platform=ANDROID");
        // (?s) lets .* cross line breaks, so the success envelope may sit anywhere in a multi-line
        // reply.
        assertTrue(reply.matches("(?s).*<response status=\"success\"><render><renderID>\\d+</renderID></render>.*"), reply);
    }

    @Test
    void requestedFormatReturnsTheRawOutputOfTheAnsweredRun() throws Exception
    {
        // send takes a ready form body, so the answers are URL-encoded here. mob_nac is left out,
        // and the reply is the XML output itself, not a response envelope.
        HttpURLConnection connection = ReportRunClient.send("alice", "alice1", "?mob_op=compileReport&mob_res=iRegionReport&platform=ANDROID&mob_fmt=xml",
                "mob_bdy=" + URLEncoder.encode(PROMPT_ANSWERS, "UTF-8"));
        assertEquals(200, connection.getResponseCode());
        assertEquals("text/xml", connection.getContentType());
        String output = new String(ReportRunClient.read(connection.getInputStream()), StandardCharsets.UTF_8);
        assertTrue(output.contains("<document xmlns=\"urn:layoutData\">") && output.contains("Revenue for the region"), output);
    }

    @Test
    void unknownReportIsRefusedBeforeAnyPromptOrRun() throws Exception
    {
        String reply = ReportRunClient.get("?mob_op=compileReport&mob_nac=1&mob_res=iNoSuchReport&platform=ANDROID");
        // startsWith makes the failure envelope with code 1101 the very start of the reply, with
        // nothing run or prompted before it.
        assertTrue(reply.startsWith("<response status=\"failure\"><error><code>1101</code>"), reply);
    }
}
