// Stand-in for the dispatcher SDK class com.norbevia.pogo.pdk.PogoEngine: the dispatcher engine handed to handlers when they are composed; its main starts the stand-in dispatcher (com.norbevia.pogo.server.Dispatcher).
package com.norbevia.pogo.pdk;

import com.norbevia.pogo.server.Dispatcher;

public class PogoEngine
{
    public PogoEngine()
    {
    }

    /**
     * Starts the dispatcher with the home folder of system property mobile.home (else the parent
     * of the working directory) and stops its handlers when the JVM shuts down. Exits with status 1
     * when the dispatcher cannot start.
     */
    public static void main(String[] args)
    {
        final Dispatcher dispatcher;
        try {
            dispatcher = Dispatcher.start();
        } catch (Exception e) {
            System.err.println("ERROR dispatcher not started: " + e);
            e.printStackTrace();
            System.exit(1);
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(dispatcher::shutdown, "dispatcher shutdown"));
        System.out.println("dispatcher listening at " + dispatcher.getURL());
    }
}
