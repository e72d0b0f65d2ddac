package com.norbevia.mobile.server.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import java.net.HttpURLConnection;

import org.junit.jupiter.api.Test;

/**
 * J35 in a report run (J13): the open prompts of a report whose parameter is a place field (the
 * hidden "Stores in a City", parameter city) are answered from the device's location; a client
 * that has a location but did not send it is asked for it.
 */
class ReverseGeocodingPromptFillerTest
{
    private static final String RUN = "?mob_op=compileReport&mob_nac=1&platform=ANDROID&mob_res=iCityReport";

    @Test
    void cityPromptIsAnsweredFromTheLocation() throws Exception
    {
        String reply = ReportRunClient.get(RUN + "&mob_lat=43.65&mob_lon=-79.38&mob_acc=20");
        ReportRunClient.awaitRender(ReportRunClient.renderId(reply));
    }

    @Test
    void clientWithALocationIsAskedForIt() throws Exception
    {
        assertTrue(ReportRunClient.get(RUN + "&mob_la=true").contains("<response status=\"location-needed\">"));
    }

    @Test
    void placeThatIsNoValueOfThePromptLeavesItOpen() throws Exception
    {
        HttpURLConnection connection = ReportRunClient.send("alice", "alice1", RUN + "&mob_lat=51.50&mob_lon=-0.12&mob_acc=20", null);
        assertEquals("application/x-mob-promptcompressed", connection.getContentType());
    }
}
