/*
 * Checks the admin console auto-registration plug-in against the started test server. A per-test
 * setup starts the server, keeps the process-wide SERes strings and runs the plug-in only once for
 * the whole class; each test then queries Content Manager for what the plug-in created. The first
 * test reads the pagelets and follows each portlet instance's searchPath to the portlet it names.
 * The second runs the plug-in again and counts the objects to show that nothing is duplicated.
 * SERes.singleton is put back after every test.
 */
package com.norbevia.mobile.adminconsole;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.c8.C8CMClass;
import com.norbevia.mobile.c8.C8ContentManagerQueryCommand;
import com.norbevia.mobile.server.TestServer;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.portal.common.logging.ServiceLogger;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J53: the portal runs the auto-registration plug-in once; it adds, as trusted Content Manager
 * requests, the console's pagelet folder, its three pagelets and their portlet instances to the
 * stand-in BI server's portal content.
 */
class AdminConsoleAutoRegistrationTest
{
    private static final String CONSOLE = "/portal/portalPackage[@name='Administration']/pageletFolder[@name='Pagelets']/pageletFolder[@name='Console']";

    /**
     * Static because JUnit makes a new instance for each test; together with the class lock in
     * registerOnce it keeps the plug-in to one run even when tests run in parallel.
     */
    private static boolean registered;

    private SERes serverStrings;

    @BeforeEach
    void registerOnce() throws Exception
    {
        TestServer.start();
        // the plug-in points the process-wide strings at the portal's folders; the server shares this JVM
        serverStrings = SERes.singleton;
        synchronized (AdminConsoleAutoRegistrationTest.class) {
            if (!registered) {
                assertTrue(new AdminConsoleAutoRegistration().execute(new ServiceLogger("autoregistration")));
                registered = true;
            }
        }
    }

    @AfterEach
    void restoreServerStrings()
    {
        SERes.singleton = serverStrings;
    }

    @Test
    void theConsoleFolderHoldsThreePageletsEachWithAnInstanceOfItsPortlet() throws Exception
    {
        List<String> pagelets = new ArrayList<String>();
        for (C8CMClass pagelet : query(CONSOLE + "/pageletFolder[@name='Mobile']/pagelet", "defaultName", "displaySequence")) {
            pagelets.add(pagelet.getValue("displaySequence", "") + " " + pagelet.getValue("defaultName", ""));
        }
        // The list keeps the order in which the query returns the pagelets, so they are expected
        // with the highest displaySequence first.
        assertEquals(List.of("30 Remote Configuration", "20 Server Configuration", "10 Themes"), pagelets);

        List<String> portlets = new ArrayList<String>();
        for (C8CMClass instance : query(CONSOLE + "/pageletFolder[@name='Mobile']/pagelet/portletInstance", "defaultName", "portlet")) {
            assertEquals("content", instance.getValue("defaultName", ""));
            // The portlet property is read as XML, going down through value, item and searchPath
            // to the value text. That text is a search path, which is queried in turn for the
            // portlet's defaultName.
            String portlet = instance.getPropertyAsElement("portlet").element("value").element("item").element("searchPath").elementTextTrim("value");
            // the instance names a portlet that exists
            portlets.add(query(portlet, "defaultName").get(0).getValue("defaultName", ""));
        }
        assertEquals(List.of("Remote Configuration", "Server Configuration", "Theme Configuration"), portlets);
    }

    @Test
    void registeringAgainUpdatesTheObjectsInPlace()
    {
        assertTrue(new AdminConsoleAutoRegistration().execute(new ServiceLogger("autoregistration")));
        // These counts match one Mobile folder, three pagelets and three instances, the same as
        // after the first run, so running the plug-in again updates the objects and adds none.
        assertEquals(1, count(CONSOLE + "/pageletFolder"));
        assertEquals(3, count(CONSOLE + "/pageletFolder/pagelet"));
        assertEquals(3, count(CONSOLE + "/pageletFolder/pagelet/portletInstance"));
    }

    private static List<C8CMClass> query(String searchPath, String... properties) throws Exception
    {
        C8ContentManagerQueryCommand query = new C8ContentManagerQueryCommand(searchPath);
        for (String property : properties) {
            query.addQueryPropertyName(property);
        }
        query.execute();
        return query.getResultList();
    }

    private static int count(String searchPath)
    {
        try {
            // Wraps checked exceptions in AssertionError so that a test method without a throws
            // clause can call it, and a failing query still fails the test.
            return query(searchPath).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
