/*
 * Runs iMarginAnalysis to the end, then asks the legacy renderInProgress operation about that
 * render by mob_ir.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import org.junit.jupiter.api.Test;

/**
 * J17, legacy operation renderInProgress as the native client library sends it.
 */
class RenderInProgressLegacyHandlerTest
{
    @Test
    void finishedRenderIsNoLongerInProgress() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iMarginAnalysis", "ANDROID");
        // The render is already finished, so the reply must hold only the notInProgress status,
        // with nothing else inside renderInProgress.
        String reply = ReportRunClient.get("?mob_op=renderInProgress&mob_nac=1&platform=ANDROID&mob_waitfor=6&mob_ir=" + renderId);
        assertTrue(reply.contains("<renderInProgress><status>notInProgress</status></renderInProgress>"), reply);
    }
}
