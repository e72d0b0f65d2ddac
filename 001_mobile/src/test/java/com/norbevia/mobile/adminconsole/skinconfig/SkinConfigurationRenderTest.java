/*
 * Renders the theme page stage against the started test server, checks its markup, and then
 * follows the page's iframe to the list of skins. The gateway is the server URL that start
 * returns, with "/mobileService" swapped for "/ext", so the form action and the iframe both lead
 * back into the same server. SERes.singleton is restored in a finally block right after the stage
 * runs, before any assertion.
 */
package com.norbevia.mobile.adminconsole.skinconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.helpers.Preferences;
import com.norbevia.portal.fragment.producer.helpers.XMLParameters;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.fragment.producer.stage.StageEnvironment;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.utils.Parameters;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J54: the theme page stage renders the shipped page markup for the portal, with the gateway and
 * the localized strings filled in; the page's theme list is the mobile service's skins browse
 * (J34) reached through that gateway.
 */
class SkinConfigurationRenderTest
{
    @Test
    void theThemePageListsTheThemesThroughTheGateway() throws Exception
    {
        String gateway = TestServer.start().replace("/mobileService", "/ext");
        SERes serverStrings = SERes.singleton;
        Fragment fragment = new Fragment();
        try {
            StageEnvironment environment = new StageEnvironment(gateway, new File(System.getProperty("mobile.home"), "webapps/p2pd"));
            new SkinConfigurationRender(new ServiceLogger("skinconfig"))
                    .execute(new StageContext(environment, new Preferences("en"), new Parameters(Map.of()), new XMLParameters(), null, fragment));
        } finally {
            SERes.singleton = serverStrings;
        }
        String markup = fragment.getMarkups().get(0).getMarkupString();
        // The upload form must post to the mobile service path under the same gateway the stage
        // was given.
        assertTrue(markup.contains("<h2>Themes</h2>") && markup.contains("<input type=\"submit\" value=\"Upload\">")
                && markup.contains("action=\"" + gateway + "/mobileService/skins/upload\""), markup);

        Matcher list = Pattern.compile("<iframe[^>]* src=\"([^\"]*)\"").matcher(markup);
        assertTrue(list.find(), markup);
        // The iframe src is fetched directly with admin basic authentication; a 200 response shows
        // that the path through the gateway reaches the skins browse.
        HttpURLConnection connection = (HttpURLConnection) new URL(list.group(1)).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("admin", "admin1"));
        assertEquals(200, connection.getResponseCode());
        String skins = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // An empty skins element can be written in any of three forms, so each of them is
        // accepted.
        assertTrue(skins.contains("<skins>") || skins.contains("<skins/>") || skins.contains("<skins></skins>"), skins);
    }
}
