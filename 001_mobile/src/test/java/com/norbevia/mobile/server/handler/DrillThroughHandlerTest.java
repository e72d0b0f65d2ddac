/*
 * Posts drill-through forms to the mobile server and checks the replies. A target run with the
 * context's values is found again, by the same render id, by a later mob_chk request. A target
 * whose prompt has no value gets a location-needed reply when the client sets mob_la. A context
 * that does not parse gets error code 2025. Every request goes through drill, which sends name,
 * value pairs and reads the whole body as UTF-8.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.InboxClient;
import com.norbevia.mobile.server.ReportRunClient;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J27: a native client's drill through (mob_ctx, the DrillThrough context of a page) runs the
 * target with the context's parameter values; with mob_chk the latest render of that drill is
 * looked up instead; the target's open prompts are filled from the device's location (J35).
 */
class DrillThroughHandlerTest
{
    /**
     * Drill context with one parameter value (pRegion = North) and a target that declares the same
     * parameter as a string. Both requests in drillRunsTheTargetAndIsFoundAgain send this same
     * text, so the check request matches the earlier run.
     */
    private static final String CONTEXT = "<DrillThrough><DrillContext><DrillIndex>0</DrillIndex>"
            + "<Parameter><name>pRegion</name><value>North</value></Parameter></DrillContext>"
            + "<DrillTarget><cmPath>/content/folder[@name='Sales']/report[@name='Revenue for a Region']</cmPath>"
            + "<Parameter><name>pRegion</name><type>xsdString</type></Parameter></DrillTarget></DrillThrough>";

    private static String drill(String... fields) throws Exception
    {
        // Fields alternate name and value as InboxClient.form pairs them, and the empty path sends
        // the form to the server root.
        return new String(ReportRunClient.read(ReportRunClient.send("alice", "alice1", "", InboxClient.form(fields)).getInputStream()), StandardCharsets.UTF_8);
    }

    @Test
    void drillRunsTheTargetAndIsFoundAgain() throws Exception
    {
        // renderId pulls the new render's id out of the reply, and awaitRender waits for that
        // render so the status request below sees its final state.
        int renderId = ReportRunClient.renderId(drill("mob_op", "drillThrough", "platform", "ANDROID", "mob_nac", "1", "mob_ctx", CONTEXT));
        ReportRunClient.awaitRender(renderId);
        assertTrue(ReportRunClient.get("?mob_op=renderStatus&platform=ANDROID&mob_nac=1&mob_ir=" + renderId).contains("<renderStatus>2</renderStatus>"));

        // the json form sends the context URL-encoded once more
        String check = drill("mob_op", "drillThrough", "platform", "ANDROID", "mob_nac", "1", "mob_fmt", "json", "mob_chk", "true",
                "mob_ctx", URLEncoder.encode(CONTEXT, StandardCharsets.UTF_8));
        // Only the text before renderTime is compared, since the time varies. The id must equal
        // the first run's, which shows the render was looked up rather than run again.
        assertEquals("{\"render\":{\"renderID\":\"" + renderId + "\"", check.substring(0, check.indexOf(",\"renderTime\"")), check);
    }

    @Test
    void clientWithALocationIsAskedForItToFillTheTargetsPrompt() throws Exception
    {
        // This context has no parameter values and its target declares none, so the target's
        // prompt stays open and mob_la=true lets the server ask the client for its location.
        String context = "<DrillThrough><DrillContext><DrillIndex>0</DrillIndex></DrillContext><DrillTarget>"
                + "<cmPath>/content/folder[@name='Sales']/folder[@name='Archive']/report[@name='Stores in a City']</cmPath></DrillTarget></DrillThrough>";
        String reply = drill("mob_op", "drillThrough", "platform", "ANDROID", "mob_nac", "1", "mob_fmt", "json", "mob_la", "true",
                "mob_ctx", URLEncoder.encode(context, StandardCharsets.UTF_8));
        assertTrue(reply.contains("<response status=\"location-needed\">"), reply);
    }

    @Test
    void unreadableContextIsRefused() throws Exception
    {
        // An unclosed root element, so the context cannot be parsed.
        String reply = drill("mob_op", "drillThrough", "platform", "ANDROID", "mob_nac", "1", "mob_ctx", "<DrillThrough>");
        assertTrue(reply.contains("<code>2025</code>"), reply);
    }
}
