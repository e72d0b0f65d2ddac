/*
 * Drives the server configuration stage the way the portal does, signing on as admin for each
 * render and passing the chosen action as XML parameters. A render without an action gives the
 * page script. getMobileConfiguration gives a script that holds the settings as objects, and
 * saveMobileConfiguration stores the further parameters as settings. Each save is checked through
 * the next get, read back with setting. Content Manager state lasts across renders and across
 * tests, so each test first writes the value it then reads, which keeps the tests independent of
 * their order.
 */
package com.norbevia.mobile.adminconsole.serverconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.biserver.SignOn;
import com.norbevia.mobile.server.TestServer;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.helpers.Preferences;
import com.norbevia.portal.fragment.producer.helpers.XMLParameter;
import com.norbevia.portal.fragment.producer.helpers.XMLParameters;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.fragment.producer.stage.StageEnvironment;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.XMLString;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J55: the portal runs the server configuration stage for the signed-on administrator: the page
 * markup, then the page's interactions getMobileConfiguration and saveMobileConfiguration, which
 * read and update mobileConfiguration of the stand-in Content Manager's /configuration.
 */
class ServerConfigurationRenderTest
{
    private SERes serverStrings;

    @BeforeEach
    void keepServerStrings() throws Exception
    {
        TestServer.start();
        // Kept so that any change the stage makes to SERes.singleton is undone after each test.
        serverStrings = SERes.singleton;
    }

    @AfterEach
    void restoreServerStrings()
    {
        SERes.singleton = serverStrings;
    }

    /** Runs a new stage as the portal does for one fragment request of the administrator; returns the markup. */
    private static String render(XMLParameter... interaction) throws Exception
    {
        // Each render signs on afresh, and the passport id goes into the CAM passport element of
        // the bus header, so the stage runs for the signed-on administrator.
        String passport = SignOn.signOn(TestServer.basic("admin", "admin1"), null).getPassportId();
        XMLString busHeader = new XMLString("<bus:biBusHeader xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><CAM><CAMPassport><id>"
                + passport + "</id></CAMPassport></CAM></bus:biBusHeader>");
        XMLParameters parameters = new XMLParameters();
        for (XMLParameter parameter : interaction) {
            parameters.add(parameter);
        }
        Fragment fragment = new Fragment();
        StageEnvironment environment = new StageEnvironment("http://localhost/p2pd/servlet/dispatch/ext",
                new File(System.getProperty("mobile.home"), "webapps/p2pd"));
        new ServerConfigurationRender(new ServiceLogger("serverconfig"))
                .execute(new StageContext(environment, new Preferences("en"), new Parameters(Map.of()), parameters, busHeader, fragment));
        // Whatever the action, a render must produce exactly one markup.
        assertEquals(1, fragment.getMarkups().size());
        return fragment.getMarkups().get(0).getMarkupString();
    }

    private static String setting(String markup, String name)
    {
        // Finds the propertyName key, steps back to the nearest '{' and forward to the next '}',
        // so it works only for flat objects with no braces inside. For example,
        // {"propertyName":"Reports.MaxPages","propertyValue":"75"} comes back whole.
        int at = markup.indexOf("\"propertyName\":\"" + name + "\"");
        int object = markup.lastIndexOf('{', at);
        return markup.substring(object, markup.indexOf('}', at) + 1);
    }

    @Test
    void theAdministratorSavesASettingAndTheNextPageShowsIt() throws Exception
    {
        assertTrue(render().contains("_THIS_.G_App = {"), "the page markup");

        String before = render(new XMLParameter("mobServerAdminAction", "getMobileConfiguration"));
        assertTrue(before.startsWith("<script language=\"javascript\">var mobileConfigurationData=[")
                && before.endsWith(";_THIS_.G_App.initializeDataModel(false, mobileConfigurationData);</script>"), before);

        // The setting to save is passed as one more XML parameter, named by its property name,
        // next to the action.
        String saved = render(new XMLParameter("mobServerAdminAction", "saveMobileConfiguration"), new XMLParameter("Reports.MaxPages", "75"));
        assertTrue(saved.contains("var replyMessage='The mobile configuration was saved.';_THIS_.G_App.displayMessage(replyMessage)"), saved);

        String after = render(new XMLParameter("mobServerAdminAction", "getMobileConfiguration"));
        assertTrue(setting(after, "Reports.MaxPages").contains("\"propertyValue\":\"75\""), after);
    }

    @Test
    void aValueOutsideTheSettingsRangeIsClampedBeforeItIsSaved() throws Exception
    {
        render(new XMLParameter("mobServerAdminAction", "saveMobileConfiguration"), new XMLParameter("Reports.MaxPages", "5000"));
        String after = render(new XMLParameter("mobServerAdminAction", "getMobileConfiguration"));
        // The saved 5000 is read back as 1000, so the stage limits the value to that setting's
        // range before storing it.
        assertTrue(setting(after, "Reports.MaxPages").contains("\"propertyValue\":\"1000\""), after);
    }
}
