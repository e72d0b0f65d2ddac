package com.norbevia.mobile.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.request.se.ServerRequest;

import org.junit.jupiter.api.Test;

/**
 * J60: the device client follows a redirect with a copy of its request, passport cookie included.
 */
class RedirectTest
{
    @Test
    void redirectToAnotherSchemeTakesItsScheme() throws Exception
    {
        URI uri = URI.parseURI("http://localhost:9300/p2pd/servlet/dispatch", false);
        uri.followRedirect(URI.parseURI("https://mobile.example.com:9443/p2pd/servlet/dispatch", false));
        assertEquals("https://mobile.example.com:9443/p2pd/servlet/dispatch", uri.toString());
    }

    @Test
    void copiesKeepThePassportQuotedOnce() throws Exception
    {
        ServerRequest request = new ServerRequest(IServerRequestFactory.REQUEST_TYPE_GET, URI.parseURI("http://localhost:9300/p2pd", false));
        request.setHeader("Cookie", "mob_session=1; cam_passport=ABC");
        for (IServerRequest copy : new IServerRequest[] { request.copy(), request.copy(request.getUri(), IServerRequest.COPY_HEADERS) })
            assertTrue(copy.toString().contains("Cookie=mob_session=1; cam_passport=\"ABC\";]"), copy.toString());
    }
}
