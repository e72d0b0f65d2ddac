package com.norbevia.mobile.server.bus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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
        // The content type must be exactly text/xml, with no charset parameter.
        assertEquals("text/xml", connection.getContentType());
        String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The about reply must carry a product element and major version 11.
        assertTrue(body.contains("<about><product>") && body.contains("<major>11</major>"), body);
    }
}
