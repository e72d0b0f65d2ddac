/*
 * Runs the margin analysis to its end, reads the viewer conversation out of the first tab's page
 * in the inbox, then posts a form naming another tab and checks that the render gains that tab's
 * page. A second test posts the form without a tab and expects it to be refused.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.InboxClient;
import com.norbevia.mobile.server.ReportRunClient;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * J26: a report page's request for another tab (mob_op=changeTabHandler, ui.action=reportAction with the tab in the page
 * group field and the page's viewer conversation, for the render mob_srcid) adds that tab's page.
 * The margin analysis has the tabs tabCamping and tabLighting.
 */
class ChangeTabHandlerTest
{
    /**
     * Form field name under which the tab is sent.
     */
    private static final String TAB = "generic.anyURI.http://developer.norbevia.com/ceba/constants/runOptionEnum#pageGroup";

    /**
     * mob_waitfor=10 lets the compile wait on the run, and awaitRender then waits until it is
     * done, so the inbox entry is complete before the tests read it.
     */
    private static int firstTab() throws Exception
    {
        int renderId = ReportRunClient.renderId(ReportRunClient.get("?mob_op=compileReport&mob_nac=1&mob_waitfor=10&mob_res=iMarginAnalysis"));
        ReportRunClient.awaitRender(renderId);
        return renderId;
    }

    private static String changeTab(String... fields) throws Exception
    {
        // The form goes as the request body with an empty query, so every parameter, mob_op
        // included, is read from the fields.
        return new String(ReportRunClient.read(ReportRunClient.send("alice", "alice1", "", InboxClient.form(fields)).getInputStream()), "UTF-8");
    }

    @Test
    void otherTabIsAdded() throws Exception
    {
        int renderId = firstTab();
        // Before the change the second tab is listed with pageCount -1, as it has no page yet.
        assertTrue(InboxClient.entry(renderId).contains("<tab i=\"1\" idHash=\"abe23916236bed272ea848a1e7a7f86f\" pageCount=\"-1\""), InboxClient.entry(renderId));
        String conversation = InboxClient.conversation(InboxClient.resource(InboxClient.resources(renderId).get("p1i.html?tab=0")));

        String reply = changeTab("mob_op", "changeTabHandler", "ui.action", "reportAction", "mob_srcid", Integer.toString(renderId), "ui.conversation", conversation,
                TAB, "tabLighting", "mob_waitfor", "10", "mob_nac", "1");
        assertTrue(reply.contains("<render status=\"2\"") && reply.contains("id=\"" + renderId + "\""), reply);

        String entry = InboxClient.entry(renderId);
        // After the change the render has two pages in all and the second tab has one.
        assertTrue(entry.contains("pageCount=\"2\"") && entry.contains("<tab i=\"1\" idHash=\"abe23916236bed272ea848a1e7a7f86f\" pageCount=\"1\""), entry);
        Map<String, String> resources = InboxClient.resources(renderId);
        String page = InboxClient.resource(resources.get("p1i.html?tab=1"));
        assertTrue(page.contains(">Lanterns</td>") && !page.contains(">Tents</td>"), page);
    }

    @Test
    void tabMustBeNamed() throws Exception
    {
        int renderId = firstTab();
        String reply = changeTab("mob_op", "changeTabHandler", "ui.action", "reportAction", "mob_srcid", Integer.toString(renderId), "mob_nac", "1");
        // Without the tab and conversation fields the reply is code 1000, invalid parameters.
        assertTrue(reply.contains("<code>1000</code>") && reply.contains("invalid parameters"), reply);
    }
}
