package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import org.junit.jupiter.api.Test;

/**
 * J18: renderStatus of a finished render, and of one that a later run of the same report replaced.
 */
class RenderStatusHandlerTest
{
    private static String status(int renderId) throws Exception
    {
        return ReportRunClient.get("?mob_op=renderStatus&mob_nac=1&platform=ANDROID&mob_ir=" + renderId);
    }

    @Test
    void renderReplacedByANewerRunOfTheSameReportIsMinusOne() throws Exception
    {
        int older = ReportRunClient.runToEnd("iMarginAnalysis", "ANDROID");
        int newer = ReportRunClient.runToEnd("iMarginAnalysis", "ANDROID");
        // Both runs are of the same report on the same platform. The older render reports -1 and
        // the newer one reports 2. Each failure message asks for the status again.
        assertTrue(status(older).contains("<renderStatus>-1</renderStatus>"), status(older));
        assertTrue(status(newer).contains("<renderStatus>2</renderStatus>"), status(newer));
    }
}
