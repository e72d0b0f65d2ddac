package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.ReportRunClient;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * J36: the script that report pages load as mobileService/mobile_interface.js, with the
 * mobAPI.frameloaded callback that the server writes into the iframes of the pages it rewrites.
 */
class MobileJSInterfaceHandlerTest
{
    @Test
    void scriptIsServedFromTheWebContent() throws Exception
    {
        // The script is served at mobile_interface.js under the service path.
        HttpURLConnection connection = ReportRunClient.send("alice", "alice1", "/mobile_interface.js", null);
        // The whole content type header must equal application/javascript, so adding a charset
        // parameter breaks this check.
        assertEquals("application/javascript", connection.getContentType());
        String script = new String(ReportRunClient.read(connection.getInputStream()), StandardCharsets.UTF_8);
        // The served script must define mobAPI and its frameloaded(id) callback.
        assertTrue(script.contains("var mobAPI") && script.contains("frameloaded: function (id)"), script);
    }
}
