/*
 * Calls the ccs operation to fetch the prompt description of iRegionReport from the report data
 * service, once by GET as XML and once by POST with the shared prompt answers in the body and json
 * asked for as the format.
 */
package com.norbevia.mobile.server.handler;

import static com.norbevia.mobile.server.ReportRunClient.PROMPT_ANSWERS;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import org.junit.jupiter.api.Test;

/**
 * J15: the client's calls to the report data service through the ccs operation.
 */
class CCSHandlerTest
{
    @Test
    void promptDescriptionOfAReportComesFromTheReportDataService() throws Exception
    {
        String reply = ReportRunClient.get("?mob_op=ccs&mob_nac=1&platform=ANDROID&mob_res=/promptDescription/report/iRegionReport");
        // The response's source attribute ends in the resource path given in mob_res, under /rds.
        assertTrue(reply.contains("<rds:GetPromptDescriptionResponse xmlns:rds=\"http://developer.norbevia.com/schemas/rds/types/2\" source=\"") && reply.contains("/rds/promptDescription/report/iRegionReport\">"), reply);
        assertTrue(reply.contains("<rds:name>pRegion</rds:name>") && reply.contains("<rds:useValue>North</rds:useValue>"), reply);
    }

    @Test
    void answersSentInTheBodyCloseTheirPromptAndJsonIsAnswered() throws Exception
    {
        // PROMPT_ANSWERS answers pRegion, so the description that comes back no longer lists that
        // parameter.
        String reply = ReportRunClient.post("?mob_op=ccs&mob_nac=1&platform=ANDROID&mob_fmt=json&mob_res=/promptDescription/report/iRegionReport",
                "mob_bdy", PROMPT_ANSWERS);
        assertTrue(reply.startsWith("{\"GetPromptDescriptionResponse\":"), reply);
        assertFalse(reply.contains("pRegion"), "an answered parameter is not described again: " + reply);
    }
}
