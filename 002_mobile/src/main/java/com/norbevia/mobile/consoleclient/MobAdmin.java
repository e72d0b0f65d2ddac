package com.norbevia.mobile.consoleclient;

import com.norbevia.mobile.builder.RIMSettingsBuilder;
import com.norbevia.mobile.builder.SettingsBuilder;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Command-line tool that checks server URLs and writes client settings holding them through the
 * BlackBerry settings builder.
 */
public class MobAdmin {

    /**
     * Built when the class is initialised, so SettingsBuilder.getC8Dir() runs even when usage is
     * never printed.
     */
    private static String usage =
            "NAME\n" +
            "  buildSettings \"url1\" \"url2\" \"url3\" ...\n\n" +
            "DESCRIPTION\n" +
            "  This windows-only tool preconfigures the list of available server\n" +
            "  URLs in IBM Norbevia Mobile clients.\n" +
            "  Client configurations are created and stored in: \n" +
            "      " + SettingsBuilder.getC8Dir() + "/configuration/mobile\n\n" +
            "  You must copy the platform-specific configuration files to the appropriate\n" +
            "  folders in:\n" +
            "      " + SettingsBuilder.getC8Dir() + "/webcontent/mobile\n\n" +
            "  For the BlackBerry configuration, you must overwrite the\n" +
            "  rim_desktop/*/norbevia_mobile_settings.cod and \n" +
            "  rim_ota/*/norbevia_mobile_settings.cod files.\n\n" +
            "EXAMPLE\n" +
            "  buildSettings \"http://server1/c8/cgi-bin/norbevia.cgi\" " +
                            "\"http://server2/c8/cgi-bin/norbevia.cgi\"\n\n" +
            "IMPORTANT:\n" +
            "  The rapc.exe BlackBerry compiler is\n" +
            "  required to configure the BlackBerry client.  These tools\n" +
            "  only run on the Windows operating system.";

    /**
     * Builds the settings from the command line
     *
     * @param args
     *            An array of urls to embed in the client.
     * @throws Exception
     *             Any errors while building.
     */
    public void buildSettings(String[] args) throws Exception {

        System.out.println("\n\nBuilding settings...\n");

        //
        // check each url
        //

        List urlset = new ArrayList(args.length);
        // A single malformed URL stops the whole run before any settings are built. Duplicates are
        // dropped, and the first-seen order is kept.
        for (int i = 0; i < args.length; i++) {
            if (!doesUrlLookOk(args[i])) {
                return;
            }

            if (urlset.contains(args[i])) {
                System.out.println("URL " + args[i] + " - is a duplicate; ignored...");
            } else {
                System.out.println("URL " + args[i] + " - ok");
                urlset.add(args[i]);
            }
        }

        //
        // throw the url list into a single string
        //

        String urls = CMStringHelper.join((String[]) urlset.toArray(new String[urlset.size()]), ";");

        //
        // build the configurations
        //

        Hashtable settings = new Hashtable();
        settings.put("Server.URLs", urls);

        SettingsBuilder[] builders = {
                new RIMSettingsBuilder()
        };

        // A builder's CMException is printed and the remaining builders still run; other
        // exceptions leave buildSettings. The completion message is printed even after errors.
        for (int i = 0; i < builders.length; i++) {
            try {
                builders[i].buildSettings(settings);
            } catch (CMException ex) {
                //
                // swallow exceptions
                //

                System.out.println("\nERROR!\n");
                ex.printStackTrace(System.err);
            }
        }

        System.out.println("\nBuilding settings complete!");
    }

    /**
     * Does sanity checking on a url
     *
     * @param url
     *            The url to check
     * @return true if the url seems ok, false if not.
     * @throws MalformedURLException
     *             Declared only; malformed urls are reported and yield false
     */
    public static boolean doesUrlLookOk(String url) throws MalformedURLException {

        // This only parses with java.net.URL, so it needs a known protocol and makes no network
        // access. It never actually throws.
        try {
            new URL(url);
        } catch (MalformedURLException mue) {
            System.out.println("ERROR!  Malformed url: " + url + "\n" +
                    "Please correct the url and try again.");
            return false;
        }

        return true;
    }

    /**
     * Command line interface for building settings
     *
     * @param args
     *            An array of urls to embed in the client.
     * @throws Exception
     *             Any errors while building.
     */
    public static void main(String[] args) throws Exception {

        SettingsBuilder.setLoggingStream(System.out);

        MobAdmin mobsettings = new MobAdmin();

        // With no arguments, it prints usage and exits with status -1 before building anything.
        if (args.length == 0) {
            System.out.println("Missing argument\n\n" + usage);
            System.exit(-1);
        }
        mobsettings.buildSettings(args);
    }
}
