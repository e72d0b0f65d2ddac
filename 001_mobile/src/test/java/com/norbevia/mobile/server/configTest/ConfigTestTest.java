/*
 * Drives the ConfigTest plug-in with a feedback object that records each message with its
 * severity. Each test calls initialize, then getTasks for a node, and some run a task and
 * terminate. The configuration is either the shipped startup configuration or a copy whose
 * database server parameter is changed or removed. A successful run must produce no messages at
 * all, while failures must show the expected warning, info or error lines in order.
 */
package com.norbevia.mobile.server.configTest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.crconfig.ICnfgFeedback;
import com.norbevia.crconfig.ICnfgTask;
import com.norbevia.mobile.server.TestServer;
import com.norbevia.mobile.standardedition.SERes;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * J52: the configuration tool's Test plug-in, driven as the tool drives it (initialize, getTasks
 * for the node the test was started on, run of each task, terminate) against the startup
 * configuration of the started server, whose database is the Derby network server.
 */
class ConfigTestTest
{
    /** What the tool shows the user, one "severity: message" line each. */
    private final List<String> shown = new ArrayList<String>();

    /**
     * Each severity gets its own prefix, so tests can check both the kind and the order of
     * messages.
     */
    private final ICnfgFeedback feedback = new ICnfgFeedback() {
        public void showInformational(String message)
        {
            shown.add("info: " + message);
        }

        public void showWarning(String message)
        {
            shown.add("warning: " + message);
        }

        public void showError(String message)
        {
            shown.add("error: " + message);
        }
    };

    private SERes serverStrings;

    @BeforeEach
    void keepServerStrings() throws Exception
    {
        // The server is started first so that the strings saved here are the server's, not ones
        // the plug-in installs.
        TestServer.start();
        // the plug-in points the process-wide strings at the tool's folders; the server shares this JVM
        serverStrings = SERes.singleton;
    }

    @AfterEach
    void restoreServerStrings()
    {
        SERes.singleton = serverStrings;
    }

    @Test
    void theShippedDatabaseConfigurationConnects() throws Exception
    {
        ConfigTest test = new ConfigTest();
        assertTrue(test.initialize(CCLConfigurationFactory.getInstance(), feedback), shown.toString());
        ICnfgTask[] tasks = test.getTasks("MOB", feedback);
        assertEquals(1, tasks.length, shown.toString());
        // Any port is accepted, but the rest of the Derby network URL, including create=true, must
        // match exactly.
        assertTrue(((DbConnTask) tasks[0]).getDBURL().matches("jdbc:derby://localhost:\\d+/mobiledb;create=true"), ((DbConnTask) tasks[0]).getDBURL());
        // The task runs with null as its first argument and must succeed against the running
        // database.
        assertTrue(tasks[0].run(null, feedback), shown.toString());
        test.terminate(feedback);
        assertTrue(shown.isEmpty(), shown.toString());
    }

    @Test
    void theNodeOfOneInstanceGetsThatInstancesTask() throws Exception
    {
        ConfigTest test = new ConfigTest();
        assertTrue(test.initialize(CCLConfigurationFactory.getInstance(), feedback), shown.toString());
        // A node path that names one instance must give exactly one task, the same count as the
        // component node.
        assertEquals(1, test.getTasks("MOB/mob_database/mobiledb", feedback).length);
    }

    @Test
    void aDatabaseServerThatDoesNotAnswerFailsItsTask() throws Exception
    {
        ConfigTest test = new ConfigTest();
        // Nothing is expected to answer on port 1, so the connection must fail.
        assertTrue(test.initialize(withDatabaseServer("localhost:1"), feedback));
        ICnfgTask[] tasks = test.getTasks("MOB", feedback);
        assertFalse(tasks[0].run(null, feedback));
        assertEquals(1, shown.size());
        // The failure must produce exactly one error, ending with the URL it tried.
        assertTrue(shown.get(0).startsWith("error: ") && shown.get(0).endsWith("jdbc:derby://localhost:1/mobiledb;create=true"), shown.toString());
    }

    @Test
    void anInstanceWithoutServerGetsNoTask() throws Exception
    {
        ConfigTest test = new ConfigTest();
        assertTrue(test.initialize(withDatabaseServer(null), feedback));
        // With no server parameter, getTasks returns null instead of an empty array, after a
        // warning and then an info message.
        assertNull(test.getTasks("MOB", feedback));
        assertEquals(2, shown.size(), shown.toString());
        assertTrue(shown.get(0).startsWith("warning: ") && shown.get(1).startsWith("info: "), shown.toString());
    }

    /**
     * The shipped startup configuration with the database server set to hostPort, or left out when
     * null.
     */
    private static ICCLConfiguration withDatabaseServer(String hostPort) throws CCLConfigurationException
    {
        CCLConfigurationFactory shipped = CCLConfigurationFactory.getInstance();
        Element mob = shipped.getValueElement("MOB", true);
        // Only the first instance's server parameter is edited; the element comes from the shipped
        // configuration read with decrypt set to true.
        Element server = (Element) mob.selectSingleNode("instances/instance/parameter[@name='server']");
        if (hostPort == null) {
            server.detach();
        } else {
            server.element("value").setText(hostPort);
        }
        return new ICCLConfiguration() {
            public String getValue(String name, boolean decrypt)
            {
                return shipped.getValue(name, decrypt);
            }

            public Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException
            {
                // A fresh copy is returned on every call, so the plug-in cannot alter the edited
                // element for later calls.
                return "MOB".equals(name) ? mob.createCopy() : shipped.getValueElement(name, decrypt);
            }

            public String resolveEffectivePath(String relativePath)
            {
                return shipped.resolveEffectivePath(relativePath);
            }

            public String getComponentVersion(String componentName)
            {
                return shipped.getComponentVersion(componentName);
            }
        };
    }
}
