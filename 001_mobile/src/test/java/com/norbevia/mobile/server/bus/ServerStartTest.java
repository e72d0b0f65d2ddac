/*
 * Starts the test server and checks the about reply over HTTP, then reconfigures the running
 * MobileHandler with a configuration whose "MOB" element has no instances. The handler must stay
 * startable with that configuration and after being reconfigured back.
 */
package com.norbevia.mobile.server.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.mobile.server.TestServer;
import com.norbevia.pogo.pdk.Configuration;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/**
 * J1/J2 through the start sequence: the dispatcher stand-in hosts MobileHandler with the home
 * folder and a Derby database, and a signed-on user gets the about reply over HTTP.
 */
class ServerStartTest
{
    @Test
    void startedServerAnswersAbout() throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + "?mob_op=about").openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("alice", "alice1"));

        assertEquals(200, connection.getResponseCode());
        // The content type must be exactly "text/xml", with no charset suffix.
        assertEquals("text/xml", connection.getContentType());
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(body.contains("<about><product>") && body.contains("<major>11</major>"), body);
    }

    @Test
    void configurationWithoutADatabaseInstanceIsTakenAndTheServerStaysStartable() throws Exception
    {
        TestServer.start();
        MobileHandler handler = MobileHandler.getInstance();
        ICCLConfiguration startup = CCLConfigurationFactory.getInstance();
        // Every call is passed to the startup configuration, except that the "MOB" element has its
        // instances element emptied before it is returned.
        ICCLConfiguration withoutInstance = new ICCLConfiguration() {
            public String getValue(String name, boolean decrypt)
            {
                return startup.getValue(name, decrypt);
            }

            public Element getValueElement(String name, boolean decrypt) throws CCLConfigurationException
            {
                Element element = startup.getValueElement(name, decrypt);
                if ("MOB".equals(name)) {
                    element.element("instances").clearContent();
                }
                return element;
            }

            public String resolveEffectivePath(String relativePath)
            {
                return startup.resolveEffectivePath(relativePath);
            }

            public String getComponentVersion(String componentName)
            {
                return startup.getComponentVersion(componentName);
            }
        };
        // The finally block reconfigures with a plain Configuration even if the assertion fails,
        // so the handler shared by later tests in this JVM is not left in the reduced
        // configuration.
        try {
            handler.configure(new Configuration() {
                public ICCLConfiguration getICCLConfiguration()
                {
                    return withoutInstance;
                }
            });
            assertTrue(handler.isStartable());
        } finally {
            handler.configure(new Configuration());
        }
        assertTrue(handler.isStartable());
    }
}
