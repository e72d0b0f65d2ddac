/*
 * Runs a report through ReportRunClient, waits until its render has ended, then asks the
 * viewRender operation for a page of that render in viewer HTML and checks the report heading is
 * in it.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import org.junit.jupiter.api.Test;

/**
 * J20: the legacy viewRender operation on a viewer render.
 */
class ViewRenderHandlerTest
{
    @Test
    void pageOfARenderIsAnsweredAsHtml() throws Exception
    {
        int renderId = ReportRunClient.renderId(ReportRunClient.get("/report/store:iRevenueReport?mob_nac=1"));
        ReportRunClient.awaitRender(renderId);
        String page = ReportRunClient.get("?mob_op=viewRender&mob_rof=viewerhtml&mob_ip=1&mob_ir=" + renderId);
        assertTrue(page.contains("<h1>Revenue by Region</h1>"), page);
    }
}
