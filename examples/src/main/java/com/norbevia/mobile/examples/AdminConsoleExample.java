/*
 * Runs the admin console's portal pieces from the command line. It signs on at the configured
 * gateway with Basic credentials and wraps the passport from the reply in a bus header. That
 * header, one shared environment and the form map then go to each stage in turn, and the markup
 * each stage leaves in a fresh fragment is printed. The server configuration stage runs three
 * times (read, save with the command-line fields, read again), so its output before and after the
 * save can be compared.
 */
package com.norbevia.mobile.examples;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.mobile.adminconsole.AdminConsoleAutoRegistration;
import com.norbevia.mobile.adminconsole.remoteconfig.UrlConfiguration;
import com.norbevia.mobile.adminconsole.serverconfig.ServerConfigurationRender;
import com.norbevia.mobile.adminconsole.skinconfig.SkinConfigurationRender;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.producer.helpers.Preferences;
import com.norbevia.portal.fragment.producer.helpers.XMLParameter;
import com.norbevia.portal.fragment.producer.helpers.XMLParameters;
import com.norbevia.portal.fragment.producer.stage.Stage;
import com.norbevia.portal.fragment.producer.stage.StageContext;
import com.norbevia.portal.fragment.producer.stage.StageEnvironment;
import com.norbevia.portal.schemas.fragments.Fragment;
import com.norbevia.portal.schemas.fragments.Markup;
import com.norbevia.portal.utils.Parameters;
import com.norbevia.portal.utils.XMLString;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The portal's part for the mobile admin console: the auto-registration plug-in, then each stage
 * for one fragment request of the user signed on at the gateway, with the form parameters
 * (name=value) of the command line. Run from the home's bin folder.
 * Usage: AdminConsoleExample user password [name=value ...]
 */
public class AdminConsoleExample
{
    private static final ServiceLogger LOGGER = new ServiceLogger("mobileAdmin");

    public static void main(String[] args) throws Exception
    {
        String gateway = CCLConfigurationFactory.getInstance().getValue("gateway", false);
        Map<String, String> form = new LinkedHashMap<String, String>();
        // The save interaction also carries each form field as an XML parameter, while the read
        // interactions carry only their action name.
        XMLParameters save = interaction("saveMobileConfiguration");
        for (int i = 2; i < args.length; i++) {
            // The limit of 2 keeps any later '=' in the value, so "a=b=c" gives name "a" and value
            // "b=c". An argument without '=' leaves no pair[1] and ends the run with an exception.
            String[] pair = args[i].split("=", 2);
            form.put(pair[0], pair[1]);
            save.add(new XMLParameter(pair[0], pair[1]));
        }
        // Sign-on happens here, before any stage runs; when no passport cookie comes back, the
        // header still goes out with an empty id.
        XMLString busHeader = new XMLString("<bus:biBusHeader xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\"><CAM><CAMPassport><id>"
                + signOn(gateway, args[0], args[1]) + "</id></CAMPassport></CAM></bus:biBusHeader>");
        // The webapp folder is resolved against the working directory, which is why the program
        // runs from the bin folder.
        StageEnvironment environment = new StageEnvironment(gateway, new File("../webapps/p2pd"));

        System.out.println("auto-registration: " + new AdminConsoleAutoRegistration().execute(LOGGER));
        run("Server Configuration, getMobileConfiguration", new ServerConfigurationRender(LOGGER), environment, form, interaction("getMobileConfiguration"), busHeader);
        run("Server Configuration, saveMobileConfiguration", new ServerConfigurationRender(LOGGER), environment, form, save, busHeader);
        run("Server Configuration, getMobileConfiguration", new ServerConfigurationRender(LOGGER), environment, form, interaction("getMobileConfiguration"), busHeader);
        run("Remote Configuration", new UrlConfiguration(LOGGER), environment, form, new XMLParameters(), busHeader);
        run("Themes", new SkinConfigurationRender(LOGGER), environment, form, new XMLParameters(), busHeader);
    }

    /** Signs on at the gateway with HTTP Basic credentials; the passport is the cam_passport cookie of the reply. */
    private static String signOn(String gateway, String user, String password) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(gateway + "/mobileService?mob_op=about").openConnection();
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        // getResponseCode sends the request, so the headers read next belong to this reply.
        System.out.println("sign-on of " + user + ": HTTP " + connection.getResponseCode());
        for (String cookie : connection.getHeaderFields().getOrDefault("Set-Cookie", List.of())) {
            if (cookie.startsWith("cam_passport=")) {
                // The passport ends at the first ';', which drops the cookie's attributes. A
                // cookie without ';' makes indexOf return -1, and substring then throws.
                return cookie.substring("cam_passport=".length(), cookie.indexOf(';'));
            }
        }
        return "";
    }

    private static XMLParameters interaction(String action)
    {
        XMLParameters parameters = new XMLParameters();
        parameters.add(new XMLParameter("mobServerAdminAction", action));
        return parameters;
    }

    private static void run(String title, Stage stage, StageEnvironment environment, Map<String, String> form, XMLParameters interaction,
            XMLString busHeader)
    {
        // A new fragment per stage keeps each stage's markup apart from the others'.
        Fragment fragment = new Fragment();
        System.out.println("== " + title);
        try {
            stage.execute(new StageContext(environment, new Preferences("en"), new Parameters(form), interaction, busHeader, fragment));
        } catch (Exception e) {
            // A failing stage is reported with its cause, and the run goes on to the next stage,
            // still printing any markup that stage added first.
            System.out.println("failed: " + e + (e.getCause() == null ? "" : ", caused by " + e.getCause()));
        }
        for (Markup markup : fragment.getMarkups()) {
            System.out.println(markup.getMarkupString());
        }
    }
}
