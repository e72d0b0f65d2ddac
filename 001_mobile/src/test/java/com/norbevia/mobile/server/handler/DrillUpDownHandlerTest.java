/*
 * Checks drillUpDown for both kinds of client, and each drill must produce a render listed with
 * sourceCode 3 and status 2. A native drill starts from a finished render's page, and the same
 * drill sent again with mob_chk returns the same render. A viewer drill is sent in the
 * conversation of a compiled render's p1i.html page. A native request without its render gets
 * error code 1137.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.InboxClient;
import com.norbevia.mobile.server.ReportRunClient;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * J29: drilling up or down in a render: a native client's page from the report state saved with
 * the render (mob_ir, mob_ip, mob_ctx, mob_updn), a web-app page through the viewer
 * (rv_drillparams, rv_drillOption, ui.object, the page's conversation, mob_srcid). Each makes a
 * drill render (source code 3) that names its source.
 */
class DrillUpDownHandlerTest
{
    private static String post(String... fields) throws Exception
    {
        return new String(ReportRunClient.read(ReportRunClient.send("alice", "alice1", "", InboxClient.form(fields)).getInputStream()), StandardCharsets.UTF_8);
    }

    @Test
    void nativePageDrillsFromTheSavedReportState() throws Exception
    {
        // mob_ir is a render that runToEnd has finished for iRevenueReport on ANDROID.
        String[] drill = { "mob_op", "drillUpDown", "platform", "ANDROID", "mob_ir", Integer.toString(ReportRunClient.runToEnd("iRevenueReport", "ANDROID")),
                "mob_ip", "0", "mob_updn", "DOWN", "mob_ctx", "<ctx>North</ctx>", "mob_nac", "1" };
        int renderId = ReportRunClient.renderId(post(drill));
        ReportRunClient.awaitRender(renderId);
        // (?s) lets .* cross line breaks in the home listing, and [^>]* keeps the match inside one
        // render tag, so sourceCode and status must belong to this render id.
        assertTrue(ReportRunClient.get("/user/home?platform=ANDROID&mob_nac=1").matches("(?s).*<render id=\"" + renderId + "\"[^>]* sourceCode=\"3\" status=\"2\".*"));

        // the same drill of the same page is found again
        String[] check = Arrays.copyOf(drill, drill.length + 4);
        // Appends mob_fmt=json and mob_chk=true after the original pairs, leaving every drill
        // field unchanged so the lookup can match the render made above.
        System.arraycopy(new String[] { "mob_fmt", "json", "mob_chk", "true" }, 0, check, drill.length, 4);
        assertTrue(post(check).startsWith("{\"render\":{\"renderID\":\"" + renderId + "\""));
    }

    @Test
    void viewerPageDrillsInItsConversation() throws Exception
    {
        int source = ReportRunClient.renderId(ReportRunClient.get("?mob_op=compileReport&mob_nac=1&mob_waitfor=10&mob_res=iRevenueReport"));
        ReportRunClient.awaitRender(source);
        // The conversation is read out of the source render's p1i.html resource, and the drill
        // request below passes it in ui.conversation.
        String conversation = InboxClient.conversation(InboxClient.resource(InboxClient.resources(source).get("p1i.html")));

        String reply = post("mob_op", "drillUpDown", "ui.action", "drill", "ui.conversation", conversation,
                "ui.object", "/content/folder[@name='Sales']/report[@name='Revenue by Region']", "rv_drillOption", "DOWN",
                "rv_drillparams", "<drill><member>North</member></drill>", "mob_srcid", Integer.toString(source), "mob_nac", "1");
        // The reply must be a render object holding only a numeric id.
        assertTrue(reply.matches("\\{\"render\":\\{\"renderID\":\"\\d+\"\\}\\}"), reply);
        // Because the reply holds no other digits, removing every non-digit leaves exactly the new
        // render id.
        int renderId = Integer.parseInt(reply.replaceAll("\\D", ""));
        ReportRunClient.awaitRender(renderId);
        String entry = InboxClient.entry(renderId);
        // The inbox entry must carry mob_srcid with the source id followed by DRILLDOWN, linking
        // the drill to its source.
        assertTrue(entry.contains("sourceCode=\"3\"") && entry.contains("status=\"2\"") && entry.contains("mob_srcid=" + source + ";DRILLDOWN;"), entry);
    }

    @Test
    void nativeDrillNeedsItsRender() throws Exception
    {
        // Only the direction is sent, with no mob_ir, mob_ip or mob_ctx.
        String reply = post("mob_op", "drillUpDown", "platform", "ANDROID", "mob_updn", "UP", "mob_nac", "1");
        assertTrue(reply.contains("<code>1137</code>"), reply);
    }
}
