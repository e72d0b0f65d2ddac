/*
 * Runs the city report through the report-run operation with and without location parameters, and
 * also drives ReverseGeocodingPromptFiller directly. RUN holds the shared query; tests append
 * mob_lat, mob_lon and mob_acc for a position, or mob_la to say the client has one. The direct
 * test fetches the prompt description through the ccs operation and detaches it from its document.
 * It then passes the description with a proxy request whose getLocation returns a fixed position.
 * The location settings come from location.xml through ConfigParser.
 */
package com.norbevia.mobile.server.location;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.location.ConfigParser;
import com.norbevia.mobile.location.Location;
import com.norbevia.mobile.server.ReportRunClient;
import com.norbevia.mobile.server.bus.CCSService;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.handler.IPromptFiller;
import com.norbevia.mobile.standardedition.DOM4JUtil;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;

import org.dom4j.Element;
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
        // A position the test expects to match a value of the city prompt, so the run must end
        // with a render that awaitRender can wait for.
        String reply = ReportRunClient.get(RUN + "&mob_lat=43.65&mob_lon=-79.38&mob_acc=20");
        ReportRunClient.awaitRender(ReportRunClient.renderId(reply));
    }

    @Test
    void answersGoOnInTheConversationOfTheDescription() throws Exception
    {
        Element description = (Element) DOM4JUtil.read(ReportRunClient.get("?mob_op=ccs&mob_nac=1&platform=ANDROID&mob_res=/promptDescription/report/iCityReport")).elements().get(0);
        // Detached so the element can be handed to the filler on its own, without its parent
        // document.
        description.detach();
        // The proxy answers getLocation with the fixed position and null for every other method,
        // so this test covers only what the filler derives from the location.
        ISCRequest atToronto = (ISCRequest) Proxy.newProxyInstance(ISCRequest.class.getClassLoader(), new Class<?>[] { ISCRequest.class },
                (proxy, method, args) -> method.getName().equals("getLocation") ? new Location(43.65, -79.38, 20) : null);
        IPromptFiller.FillPromptsResponse filled = new ReverseGeocodingPromptFiller(ConfigParser.parse("home/configuration/location", "location.xml"))
                .fillPrompts(atToronto, description, null);
        // The answers must reuse the conversationID of the description and name the place found
        // for the position.
        assertTrue(filled.promptAnswers.contains("<rds:conversationID>" + description.elementText("conversationID") + "</rds:conversationID>")
                && filled.promptAnswers.contains("Toronto"), filled.promptAnswers);
        // No prompt items may remain open once the location has answered the city prompt.
        assertFalse(CCSService.hasPromptItems(filled.prompts), filled.prompts.asXML());
    }

    @Test
    void clientWithALocationIsAskedForIt() throws Exception
    {
        // mob_la=true without coordinates is expected to draw a location-needed response instead
        // of a render.
        assertTrue(ReportRunClient.get(RUN + "&mob_la=true").contains("<response status=\"location-needed\">"));
    }

    @Test
    void placeThatIsNoValueOfThePromptLeavesItOpen() throws Exception
    {
        // A position whose place is not among the prompt's values leaves the prompt open, so the
        // reply comes back with the compressed prompt content type.
        HttpURLConnection connection = ReportRunClient.send("alice", "alice1", RUN + "&mob_lat=51.50&mob_lon=-0.12&mob_acc=20", null);
        assertEquals("application/x-mob-promptcompressed", connection.getContentType());
    }
}
