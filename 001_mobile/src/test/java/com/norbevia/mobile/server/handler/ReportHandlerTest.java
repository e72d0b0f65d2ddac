/*
 * Runs the /report/ path end to end over HTTP through ReportRunClient. A web-app request gets a
 * viewer prompt page. The test scrapes its conversation id, sends it back with an answer, waits
 * for the render and reads page 1. A native client (platform=ANDROID) gets a 301 to a layout-data
 * prompt page instead. That page's XHTML form action carries the conversation id. Posting the
 * answer there redirects again to the run reply, whose render id leads to a page database. Each
 * run calls awaitRender before reading pages or downloadDB, because the reply gives the render id
 * before the output exists.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J14: /report/... as the web app and the iOS client send it: viewer runs with their prompt page,
 * the native clients' redirect to the layout-data prompt page and its XHTML form, answered.
 */
class ReportHandlerTest
{
    @Test
    void webAppAnswersTheViewerPromptPageAndGetsTheReport() throws Exception
    {
        String promptPage = ReportRunClient.get("/report/store:iRegionReport");
        assertTrue(promptPage.contains("<meta name=\"ViewerPrompt\" content=\"true\" />") && promptPage.contains("name=\"p_pRegion\""), promptPage);
        // The hidden ui.conversation field ties the answer to this prompt page. The value stops at
        // the first double quote, and find() must succeed before group(1) can be read.
        Matcher conversation = Pattern.compile("name=\"ui.conversation\" value=\"([^\"]+)\"").matcher(promptPage);
        assertTrue(conversation.find(), promptPage);

        // ui.action=forward with the scraped conversation submits the answer South for p_pRegion;
        // the reply names the started render.
        String reply = ReportRunClient.get("/report/store:iRegionReport?p_pRegion=South&ui.action=forward&ui.conversation=" + conversation.group(1));
        int renderId = ReportRunClient.renderId(reply);
        ReportRunClient.awaitRender(renderId);
        String page = ReportRunClient.get("/renders/" + renderId + "/pages/1.html");
        assertTrue(page.contains("<h1>Revenue for a Region</h1>") && page.contains("<td colspan=\"1\" rowspan=\"1\">January</td>"), page);
    }

    @Test
    void nativeClientIsSentToTheLayoutDataPromptPage() throws Exception
    {
        HttpURLConnection connection = ReportRunClient.send("alice", "alice1", "/report/store:iRegionReport?platform=ANDROID", null);
        // The native client gets a redirect, not a page. Location must end with the mobileService
        // ccs path built from the store id and the prompt's report path.
        assertEquals(301, connection.getResponseCode());
        assertTrue(connection.getHeaderField("Location").endsWith("/mobileService/report/ccs/store:iRegionReport/reportPrompts/report/iRegionReport.html"),
                connection.getHeaderField("Location"));
    }

    @Test
    void layoutDataPromptPageIsAnXhtmlFormWhoseAnswersRunTheReport() throws Exception
    {
        String form = ReportRunClient.get("/report/ccs/store:iRegionReport/reportPrompts/report/iRegionReport.html?platform=ANDROID"
                + "&storeID=iRegionReport&mob_ccspath=reportPrompts/report/iRegionReport");
        assertTrue(form.contains("<meta name=\"ReportType\" content=\"prompt\">"), form);
        // The back-reference \2 forces the form's conversationId attribute to equal the id in the
        // action path. Group 1 keeps the action without its /mobileService prefix, so it can be
        // sent through ReportRunClient.send like the other /report/ paths.
        Matcher action = Pattern.compile("<form action=\"/mobileService(/report/ccs/store:iRegionReport/sessionOutput/conversationID/([^\"]+))\"[^>]* conversationId=\"\\2\"").matcher(form);
        assertTrue(action.find() && form.contains("<select id=\"p_pRegion\" name=\"p_pRegion\">"), form);

        HttpURLConnection answered = ReportRunClient.send("alice", "alice1", action.group(1) + "?platform=ANDROID", "p_pRegion=South");
        assertEquals(301, answered.getResponseCode());
        // Location is absolute, so replaceFirst drops everything up to /mobileService. platform is
        // appended with &, so the Location is expected to carry a query string already.
        String run = ReportRunClient.get(answered.getHeaderField("Location").replaceFirst(".*/mobileService", "") + "&platform=ANDROID");
        // This Android run reply gives the render as a JSON "id":"n" pair, so the id is matched
        // here instead of being read through renderId().
        Matcher renderId = Pattern.compile("\"id\":\"(\\d+)\"").matcher(run);
        assertTrue(renderId.find(), run);
        ReportRunClient.awaitRender(Integer.parseInt(renderId.group(1)), "ANDROID");
        // ISO-8859-1 maps each byte to one char, so the binary page database can be searched as
        // text without decoding errors.
        String db = new String(ReportRunClient.bytes("?mob_op=downloadDB&platform=ANDROID&mob_ip=0&mob_ir=" + renderId.group(1)), StandardCharsets.ISO_8859_1);
        // North must be absent, which shows that the South answer filtered the report's data.
        assertTrue(db.contains("Revenue for the region") && db.contains("South") && !db.contains("North"), "the South answer's report");
    }

    @Test
    void reportIsNamedByItsPathOrItsStoreId() throws Exception
    {
        // Three ways of naming a report: a percent-encoded content search path, a source path and
        // storeID(...). Each one must produce a render reply.
        String[] names = { "cm:/content/folder%5B@name='Sales'%5D/report%5B@name='Revenue%20by%20Region'%5D", "source:/Public%20Folders/Sales/Orders%20Query",
                "storeID(iMarginAnalysis)" };
        for (String name : names) {
            String reply = ReportRunClient.get("/report/" + name + "?platform=ANDROID&mob_nac=1");
            assertTrue(reply.contains("<render status=\""), name + ": " + reply);
        }
    }

    @Test
    void iosRunOfAnUnpromptedReportReportsItsRender() throws Exception
    {
        // The /report/ios/ form of the path runs a report without prompts directly, so no
        // conversation step is needed.
        String reply = ReportRunClient.get("/report/ios/store:iRevenueReport?platform=IOS&mob_nac=1");
        int renderId = ReportRunClient.renderId(reply);
        ReportRunClient.awaitRender(renderId, "IOS");
        assertTrue(ReportRunClient.get("/renders/" + renderId + "/pages/1.html?platform=IOS").contains("<h1>Revenue by Region</h1>"));
    }
}
