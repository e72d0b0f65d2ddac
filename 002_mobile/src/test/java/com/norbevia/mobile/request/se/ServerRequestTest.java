/*
 * Runs ServerRequest against a local JDK HttpServer that first answers 401 with an NTLM challenge
 * and then answers 200. The handler records the Cookie header of every request in a shared list.
 * The test then compares the first recorded cookie with the one sent on the retry.
 */
package com.norbevia.mobile.request.se;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norbevia.mobile.request.IServerRequestFactory;
import com.norbevia.mobile.request.URI;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The device client's request over HttpClient, and its retry over the platform connection when the
 * server asks for NTLM.
 */
class ServerRequestTest
{
    @Test
    void ntlmRetryKeepsTheHeaders() throws Exception
    {
        List<String> cookies = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back when the request URI is
        // built.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            if (cookies.size() == 1)
                exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
            // The length -1 sends a response with no body. Only the first request gets 401 with
            // the NTLM header, and every later request gets 200.
            exchange.sendResponseHeaders(cookies.size() == 1 ? 401 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            ServerRequest request = new ServerRequest(IServerRequestFactory.REQUEST_TYPE_GET,
                    URI.parseURI("http://localhost:" + server.getAddress().getPort() + "/p2pd", false));
            request.setHeader("Cookie", "mob_session=1; cam_passport=ABC");
            // A final code of 200 shows that the request was retried after the 401, since only the
            // second request is answered with 200.
            assertEquals(200, request.execute(null, null).getResponseCode());
            // The retry must send the same Cookie header as the first try.
            assertEquals(cookies.get(0), cookies.get(1));
        } finally {
            server.stop(0);
        }
    }
}
