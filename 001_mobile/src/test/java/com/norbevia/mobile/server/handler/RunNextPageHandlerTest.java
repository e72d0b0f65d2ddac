package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.InboxClient;
import com.norbevia.mobile.server.ReportRunClient;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * J25: a report page's next page request (mob_op=nextPageHandler, ui.action=nextPage with the page's viewer conversation,
 * for the render mob_srcid from page mob_ip) adds the following page to the render.
 */
class RunNextPageHandlerTest
{
    /** A web-app (viewer) run of the two-page revenue report; it stops after its first page. */
    private static int firstPage() throws Exception
    {
        int renderId = ReportRunClient.renderId(ReportRunClient.get("?mob_op=compileReport&mob_nac=1&mob_waitfor=10&mob_res=iRevenueReport"));
        ReportRunClient.awaitRender(renderId);
        // All the next-page tests rely on this. The viewer run stops after one page, so pageCount
        // is 1 before any next-page request.
        assertTrue(InboxClient.entry(renderId).contains("pageCount=\"1\""), InboxClient.entry(renderId));
        return renderId;
    }

    private static String nextPage(int renderId, int pageIndex, String conversation) throws Exception
    {
        return ReportRunClient.get("?mob_op=nextPageHandler&ui.action=nextPage&mob_nac=1&mob_waitfor=10&mob_srcid=" + renderId + "&mob_ip=" + pageIndex
                + "&ui.conversation=" + conversation);
    }

    @Test
    void nextPageOfTheLastPageIsAdded() throws Exception
    {
        int renderId = firstPage();
        // The conversation is read from the first page itself, because the next-page request must
        // carry that page's viewer conversation.
        String conversation = InboxClient.conversation(InboxClient.resource(InboxClient.resources(renderId).get("p1i.html")));

        // mob_ip is zero-based: index 0 is p1i.html, which is the only and so the last page.
        String reply = nextPage(renderId, 0, conversation);
        // Status 2 under the same id means the page is added to the existing render; no new render
        // is made.
        assertTrue(reply.contains("<render status=\"2\"") && reply.contains("id=\"" + renderId + "\""), reply);

        Map<String, String> resources = InboxClient.resources(renderId);
        assertTrue(InboxClient.entry(renderId).contains("pageCount=\"2\""), InboxClient.entry(renderId));
        String page = InboxClient.resource(resources.get("p2i.html"));
        assertTrue(page.contains("<p>Page 2</p>"), page);
    }

    @Test
    void onlyTheLastPageMayAskForTheNext() throws Exception
    {
        int renderId = firstPage();
        // Index 1 is past the only page, so it is not the last page. The conversation value is
        // arbitrary because the page index alone is refused.
        String reply = nextPage(renderId, 1, "any");
        assertTrue(reply.contains("<code>1000</code>") && reply.contains("The same request has been issued"), reply);
    }
}
