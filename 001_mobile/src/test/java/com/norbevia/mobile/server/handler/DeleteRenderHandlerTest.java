/*
 * Runs the margin analysis as admin and deletes a render once by mob_ir and once by a /render/
 * path, checking the render status or the home listing after each. A path that names no render is
 * refused.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J12: deleting a render from the user's inbox, named by mob_ir or by the resource path
 * /render/<id>.
 */
class DeleteRenderHandlerTest
{
    private static String get(String query) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + query).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("admin", "admin1"));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String run() throws Exception
    {
        Matcher m = Pattern.compile("<renderID>(\\d+)</renderID>").matcher(get("?mob_op=compileReport&mob_res=iMarginAnalysis&platform=ANDROID&mob_nac=1"));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void renderNamedEitherWayLeavesTheInbox() throws Exception
    {
        String byId = run();
        assertTrue(get("?mob_op=deleteRender&mob_nac=1&mob_ir=" + byId).contains("<response status=\"success\">"));
        // Status -1 is what renderStatus returns once the render is gone.
        assertTrue(get("?mob_op=renderStatus&mob_nac=1&mob_ir=" + byId).contains("<renderStatus>-1</renderStatus>"));

        String byPath = run();
        // The render is first confirmed in the home listing, so the assertFalse below shows the
        // delete removed it.
        assertTrue(get("/user/home?platform=ANDROID").contains("<render id=\"" + byPath + "\""));
        get("?mob_op=deleteRender&mob_nac=1&mob_res=/render/" + byPath);
        assertFalse(get("/user/home?platform=ANDROID").contains("<render id=\"" + byPath + "\""));
    }

    @Test
    void renderIsRequired() throws Exception
    {
        // A /folder/ path names no render, which gives code 1136.
        assertTrue(get("?mob_op=deleteRender&mob_nac=1&mob_res=/folder/x").contains("<code>1136</code>"));
    }
}
