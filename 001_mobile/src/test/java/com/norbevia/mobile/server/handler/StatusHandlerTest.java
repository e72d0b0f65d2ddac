/*
 * Signs on as the non-administrator test user with basic authentication, asks the status operation
 * for its XML reply and checks it. The reply must hold a status root, one component element for
 * each of the five names listed, the worker-thread and connection-pool sections, and the session
 * of the user who signed on. The body is read through getInputStream, which throws for an HTTP
 * error status, so a refused request fails the test before any assertion.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J4: the server status lists the components registered with the status providers.
 */
class StatusHandlerTest
{
    @Test
    void statusListsTheRegisteredComponents() throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + "?mob_op=status&mob_nac=1").openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("alice", "alice1"));
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(body.contains("<status>"), body);
        for (String component : new String[] { "bus handler", "thread pool", "database connection pool", "session cache", "configuration" }) {
            assertTrue(body.contains("<component name='" + component + "'>"), component + " missing: " + body);
        }
        assertTrue(body.contains("<workerThreads>") && body.contains("<connectionPool maxSize="), body);
        // The request itself signs the user on, so that user's session is expected among the
        // cached ones, named by its CAMID string.
        assertTrue(body.contains("<name>CAMID(\"local:u:alice\")</name>"), "alice's session is cached: " + body);
    }
}
