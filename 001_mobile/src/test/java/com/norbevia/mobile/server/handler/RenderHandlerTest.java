/*
 * Fetches parts of stored renders under /renders/<id>/: a page's HTML with its RenderID meta tag,
 * the first page's PNG thumbnail, an image linked from a page, the session state as JSON, and a
 * resource under report/. A missing resource gets error code 1109. A render read with the admin
 * credentials, when it was made through ReportRunClient.get, gets error code 1165. Renders come
 * either from viewerRender, which requests iRevenueReport through /report/store:, or from runToEnd
 * on ANDROID.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J19: /renders/<id>/... as the web app and the iOS client load a stored render.
 */
class RenderHandlerTest
{
    private static int viewerRender() throws Exception
    {
        // The /report/store: request starts the run and its reply carries the render id.
        // awaitRender waits for that render before any of its pages is read.
        int renderId = ReportRunClient.renderId(ReportRunClient.get("/report/store:iRevenueReport?mob_nac=1"));
        ReportRunClient.awaitRender(renderId);
        return renderId;
    }

    @Test
    void pageOfAViewerRenderHoldsTheReportWithItsMetaTags() throws Exception
    {
        int renderId = viewerRender();
        String page = ReportRunClient.get("/renders/" + renderId + "/pages/1.html");
        assertTrue(page.contains("<h1>Revenue by Region</h1>") && page.contains("<td colspan=\"1\" rowspan=\"1\">North</td>"), page);
        // The page must name its own render id in a RenderID meta tag.
        assertTrue(page.contains("<meta name=\"RenderID\" content=\"" + renderId + "\"/>"), page);
    }

    @Test
    void thumbnailOfTheFirstPageIsAPng() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iRevenueReport", "ANDROID");
        byte[] png = ReportRunClient.bytes("/renders/" + renderId + "/pages/1/thumb.png?platform=ANDROID");
        // A PNG file begins with byte 0x89 followed by the letters PNG, so these four bytes are
        // enough to tell the format.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
    }

    @Test
    void imageOfThePageIsServedByItsLink() throws Exception
    {
        int renderId = ReportRunClient.renderId(ReportRunClient.get("?mob_op=compileReport&mob_nac=1&mob_res=iSalesDashboard"));
        ReportRunClient.awaitRender(renderId);
        // The image number is taken from the link in page 1, since it is not known in advance.
        Matcher image = Pattern.compile("/renders/" + renderId + "/images/(\\d+)\\.png").matcher(ReportRunClient.get("/renders/" + renderId + "/pages/1.html"));
        assertTrue(image.find());
        byte[] png = ReportRunClient.bytes("/renders/" + renderId + "/images/" + image.group(1) + ".png");
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, Arrays.copyOf(png, 4));
    }

    @Test
    void resourceOfTheRenderIsServedByItsPath() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iRevenueReport", "ANDROID");
        // A path under report/ serves a file of the render, here the script that defines mobAPI.
        String script = ReportRunClient.get("/renders/" + renderId + "/report/content/js/mobile_interface.js?platform=ANDROID");
        assertTrue(script.contains("var mobAPI"), script);

        String missing = ReportRunClient.get("/renders/" + renderId + "/report/content/missing.css?platform=ANDROID&mob_nac=1");
        // A file that is not there gets error code 1109 instead of content.
        assertTrue(missing.contains("<code>1109</code>"), missing);
    }

    @Test
    void sessionOfARenderIsAnsweredAsJson() throws Exception
    {
        int renderId = viewerRender();
        String session = ReportRunClient.get("/renders/" + renderId + "/session/state.json?mob_nac=1");
        assertTrue(session.startsWith("{\"render\":{\"id\":\"" + renderId + "\"}"), session);
    }

    @Test
    void renderOfAnotherUserIsRefused() throws Exception
    {
        int renderId = viewerRender();
        // The page is requested with the admin credentials, and the reply body must be error code
        // 1165.
        HttpURLConnection connection = ReportRunClient.send("admin", "admin1", "/renders/" + renderId + "/pages/1.html?mob_nac=1", null);
        String reply = new String(ReportRunClient.read(connection.getInputStream()), "UTF-8");
        assertTrue(reply.contains("<code>1165</code>"), reply);
    }
}
