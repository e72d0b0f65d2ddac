/*
 * Runs reports of several kinds through ReportRunClient and checks what each run leaves behind:
 * the page database of a shortcut and of a report view, the kept output of an active report, the
 * launch page and id of a workspace on iOS, and the status and two error pages of a failed run.
 * Each test starts a run, takes its render id, waits for that render to finish, then reads the
 * render's content by id.
 */
package com.norbevia.mobile.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J49: report runs through each kind of runner that SCReportManager picks, and the error pages
 * of a run that fails.
 */
class SCReportManagerTest
{
    /**
     * Starts the run with a GET, takes the render id from the reply and waits on it before
     * returning, so callers only read output of a finished render; a null platform is passed on to
     * awaitRender as it is.
     */
    private static int run(String pathAndQuery, String platform) throws Exception
    {
        int renderId = ReportRunClient.renderId(ReportRunClient.get(pathAndQuery));
        ReportRunClient.awaitRender(renderId, platform);
        return renderId;
    }

    @Test
    void shortcutAndReportViewRunTheReportTheyStandFor() throws Exception
    {
        // Both store ids must lead to the same revenue report, so one loop checks each against
        // page 0 of its database.
        for (String storeId : new String[] { "iRevenueShortcut", "iRevenueView" }) {
            int renderId = ReportRunClient.runToEnd(storeId, "ANDROID");
            // ISO-8859-1 maps every byte to one char, so the binary database can be searched for
            // plain text without decoding errors.
            String page = new String(ReportRunClient.bytes("?mob_op=downloadDB&platform=ANDROID&mob_ip=0&mob_ir=" + renderId), StandardCharsets.ISO_8859_1);
            assertTrue(page.contains("Revenue by region") && page.contains("North"), storeId);
        }
    }

    @Test
    void activeReportKeepsItsOutputForTheClient() throws Exception
    {
        int renderId = run("/report/store:iSalesActiveReport?mob_nac=1", null);
        String output = ReportRunClient.get("/renders/" + renderId + "/report/content/file:///active.html");
        assertTrue(output.contains("<h1>Sales Active Report</h1>"), output);
    }

    @Test
    void workspaceOnIosIsALaunchPageWithItsOwnId() throws Exception
    {
        int renderId = run("/report/ios/store:iSalesDashboard?platform=IOS&mob_nac=1", "IOS");
        String launch = ReportRunClient.get("/renders/" + renderId + "/report/content/cwlaunch.html?platform=IOS");
        assertTrue(launch.startsWith("<!DOCTYPE html><html>"), launch);
        // The uid joins the store id and the render id with a dash, so render 42 gives
        // iSalesDashboard-42.
        assertEquals("iSalesDashboard-" + renderId, ReportRunClient.get("/renders/" + renderId + "/report/content/mobcw.uid?platform=IOS"));
    }

    @Test
    void failedRunBecomesAnErrorRenderWithASimpleAndADetailPage() throws Exception
    {
        String reply = ReportRunClient.get("/report/store:iRetiredReport?mob_nac=1");
        int renderId = ReportRunClient.renderId(reply);
        ReportRunClient.awaitRender(renderId);
        // Status 99 is what a render of a failed run reports.
        assertTrue(ReportRunClient.get("?mob_op=renderStatus&mob_nac=1&mob_ir=" + renderId).contains("<renderStatus>99</renderStatus>"));

        String simple = ReportRunClient.get("/renders/" + renderId + "/pages/1.html");
        assertTrue(simple.contains("<span>The report could not be run.</span>") && simple.contains("<span>Retired Report</span>"), simple);
        // page=2 selects the detail page, which carries the error code.
        String details = ReportRunClient.get("/renders/" + renderId + "/pages/1.html?page=2");
        assertTrue(details.contains("<span>Details</span>") && details.contains("RSV-SRV-0066"), details);
    }
}
