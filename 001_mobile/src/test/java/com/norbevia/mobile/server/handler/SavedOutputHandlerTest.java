package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.InboxClient;
import com.norbevia.mobile.server.ReportRunClient;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * J30: an iOS client opens a saved output of a report (rStoreId the report, soStoreId the
 * output); the output is read with its data from the Content Manager and made into a render by
 * its format: an HTML output page by page, a PDF as it is.
 */
class SavedOutputHandlerTest
{
    private static String open(String output, String platform) throws Exception
    {
        // The op name contains a space, sent as %20. rStoreId is always the revenue report here;
        // only the output and the platform vary.
        return ReportRunClient.get("?mob_op=Saved%20Output&mob_nac=1&mob_waitfor=10&rStoreId=iRevenueReport&soStoreId=" + output + "&platform=" + platform);
    }

    @Test
    void htmlOutputBecomesOneRenderPagePerOutputPage() throws Exception
    {
        int renderId = ReportRunClient.renderId(open("iRevenueSavedHTML", "IOS"));
        ReportRunClient.awaitRender(renderId);
        String entry = InboxClient.entry(renderId);
        // Status 2 and two pages show that the HTML output was split, not kept as one page.
        assertTrue(entry.contains("savedOutputType=\"HTML\"") && entry.contains("pageCount=\"2\"") && entry.contains("status=\"2\""), entry);

        Map<String, String> resources = InboxClient.resources(renderId);
        String page = InboxClient.resource(resources.get("page1.html"));
        // The footer text belongs to the second output page. Finding it here would mean the split
        // came too late.
        assertTrue(page.contains("Revenue by Region (saved 2024-03-01)") && !page.contains("Figures in thousands"), page);
        // Exactly one html element per page: the first and last match must be the same index.
        assertEquals(page.indexOf("<html"), page.lastIndexOf("<html"), "one document per page: " + page);
        assertTrue(InboxClient.resource(resources.get("page2.html")).contains("Figures in thousands"));
    }

    @Test
    void pdfOutputIsKeptWhole() throws Exception
    {
        int renderId = ReportRunClient.renderId(open("iRevenueSavedPDF", "IOS"));
        ReportRunClient.awaitRender(renderId);
        String entry = InboxClient.entry(renderId);
        // A PDF keeps its file name, which serves both as baseDoc and as the resource name.
        assertTrue(entry.contains("savedOutputType=\"PDF\"") && entry.contains("baseDoc=\"Revenue by Region.pdf\""), entry);
        assertTrue(InboxClient.resource(InboxClient.resources(renderId).get("Revenue by Region.pdf")).startsWith("%PDF"));
    }

    @Test
    void onlyIosOpensSavedOutputs() throws Exception
    {
        // This uses the same output as the PDF test with only the platform changed, so 1001 comes
        // from the platform.
        String reply = open("iRevenueSavedPDF", "ANDROID");
        assertTrue(reply.contains("<code>1001</code>"), reply);
    }
}
