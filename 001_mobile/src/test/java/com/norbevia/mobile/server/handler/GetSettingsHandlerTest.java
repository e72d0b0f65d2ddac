/*
 * Fetches getSettings and checks for an XML success reply whose settings are elements with a name
 * attribute, one of them the gateway URI.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J3: the client settings of the server configuration.
 */
class GetSettingsHandlerTest
{
    @Test
    void clientGetsTheClientSettings() throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + "?mob_op=getSettings&mob_nac=1").openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("alice", "alice1"));
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(body.startsWith("<?xml") && body.contains("<response status=\"success\"><setting name='"), body);
        // Only the scheme and loopback host of the gateway URI are matched, and the port is left
        // out.
        assertTrue(body.contains("<setting name='Server.GatewayURI'>http://127.0.0.1:"), body);
    }
}
