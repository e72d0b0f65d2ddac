// Stand-in for the dispatcher SDK class com.norbevia.pogo.transport.DispatcherConnectionManager: hands out connections to the dispatcher that serves the Content Manager.
package com.norbevia.pogo.transport;

import com.norbevia.pogo.http.ServerConnection;

public class DispatcherConnectionManager
{
    public static final String DISPATCHER_URL_PROPERTY = "mobile.dispatcher.url";
    public static final String DEFAULT_DISPATCHER_URL = "http://localhost:9300/p2pd/servlet/dispatch";

    /**
     * A new connection to the URL in the system property mobile.dispatcher.url (default
     * http://localhost:9300/p2pd/servlet/dispatch).
     */
    public static ServerConnection getContentManagerConnection()
    {
        return new ServerConnection(System.getProperty(DISPATCHER_URL_PROPERTY, DEFAULT_DISPATCHER_URL));
    }
}
