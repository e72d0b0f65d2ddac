/*
 * Drives drillThrough3 two ways. For an active report it reads the drill contexts stored with the
 * render as JSON, takes out the authored drill request, unescapes it and posts it back to run the
 * target, then checks the new inbox entry. For a native client it posts a DrillThrough XML context
 * naming a target and its parameter and checks that the render finishes. An unknown context id is
 * refused.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.InboxClient;
import com.norbevia.mobile.server.ReportRunClient;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J28: drill through from an active report in the web app (the drill contexts stored with its
 * render, mob_arctxid, lead to an authored drill request that the viewer runs) and from a native
 * client's page (mob_ctx, run through the report data service).
 */
class DrillThrough3HandlerTest
{
    /**
     * Sends the fields as a form body with an empty query, as alice.
     */
    private static String post(String... fields) throws Exception
    {
        return new String(ReportRunClient.read(ReportRunClient.send("alice", "alice1", "", InboxClient.form(fields)).getInputStream()), StandardCharsets.UTF_8);
    }

    /**
     * Waits for the render so that its stored drill contexts exist before a test asks for them.
     */
    private static int activeReport() throws Exception
    {
        int renderId = ReportRunClient.renderId(ReportRunClient.get("?mob_op=compileReport&mob_nac=1&mob_waitfor=10&mob_res=iSalesActiveReport"));
        ReportRunClient.awaitRender(renderId);
        return renderId;
    }

    @Test
    void activeReportDrillRunsTheTargetInTheViewer() throws Exception
    {
        String contexts = ReportRunClient.get("?mob_op=drillThrough3&mob_nac=1&mob_arctxid=1&mob_ir=" + activeReport());
        assertTrue(contexts.startsWith("[{\"label\":\"Revenue for a Region\"") && contexts.contains("\"ui.action\":\"authoredDrillThroughMobile\""), contexts);
        // The pattern takes a whole JSON string value, allowing backslash escapes, so an escaped
        // quote inside it does not end the match.
        Matcher request = Pattern.compile("\"authoredDrill.request\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(contexts);
        assertTrue(request.find(), contexts);
        // Only the escaped slash and the escaped quote are undone, which is all this value needs
        // before it is posted back.
        String authoredDrill = request.group(1).replace("\\/", "/").replace("\\\"", "\"");
        assertTrue(authoredDrill.contains("useValue=&quot;South&quot;"), authoredDrill);

        String reply = post("mob_op", "drillThrough3", "mob_fmt", "json", "mob_chk", "false", "ui.action", "authoredDrillThroughMobile",
                "authoredDrill.request", authoredDrill, "mob_waitfor", "10", "mob_nac", "1");
        int renderId = ReportRunClient.renderId(reply);
        ReportRunClient.awaitRender(renderId);
        String entry = InboxClient.entry(renderId);
        // The drilled render appears in the inbox under the target report's title.
        assertTrue(entry.contains("title=\"Revenue for a Region\"") && entry.contains("status=\"2\"") && entry.contains("sourceCode=\"2\""), entry);
    }

    @Test
    void nativeDrillRunsTheTargetThroughTheReportDataService() throws Exception
    {
        String context = "<DrillThrough><DrillContext><DrillIndex>0</DrillIndex><Parameter><name>pRegion</name><value>South</value></Parameter>"
                + "</DrillContext><DrillTarget><cmPath>/content/folder[@name='Sales']/report[@name='Revenue for a Region']</cmPath>"
                + "<Parameter><name>pRegion</name><type>xsdString</type></Parameter></DrillTarget></DrillThrough>";
        String reply = post("mob_op", "drillThrough3", "platform", "ANDROID", "mob_fmt", "xml", "mob_ctx", context, "mob_nac", "1");
        assertTrue(reply.startsWith("{\"render\":{\"id\":"), reply);
        // The render id is cut from the start of the reply, which begins with the render object
        // and its quoted id.
        int renderId = Integer.parseInt(reply.replaceAll("^\\{\"render\":\\{\"id\":\"(\\d+)\".*", "$1"));
        assertTrue(ReportRunClient.get("?mob_op=renderStatus&platform=ANDROID&mob_nac=1&mob_ir=" + renderId).contains("<renderStatus>2</renderStatus>"));
    }

    @Test
    void activeReportDrillContextMustExist() throws Exception
    {
        // Context 2 does not exist for this render, which gives code 1000.
        String reply = ReportRunClient.get("?mob_op=drillThrough3&mob_nac=1&mob_arctxid=2&mob_ir=" + activeReport());
        assertTrue(reply.contains("<code>1000</code>"), reply);
    }
}
