package com.norbevia.mobile.server;

import com.norbevia.pogo.server.Dispatcher;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.stream.Stream;

import org.apache.derby.drda.NetworkServerControl;

/**
 * Starts the server once per test JVM the way the start command does, in-process: a Derby network
 * server, then the stand-in dispatcher with a copy of the home folder (001_mobile/home) whose
 * startup configuration and settings name free ports, so tests don't clash with a running server.
 * The dispatcher's push listener ports and URL go to it as system properties. Stopped at JVM exit.
 */
public final class TestServer
{
    private static String serviceUrl;

    private TestServer()
    {
    }

    /**
     * Starts the server unless it runs already; returns the mobile service URL
     * (http://localhost:PORT/p2pd/servlet/dispatch/mobileService).
     */
    public static synchronized String start() throws Exception
    {
        // Later calls return the first URL, so ports and home folder stay fixed for the JVM.
        if (serviceUrl != null) {
            return serviceUrl;
        }
        int httpPort = freePort(), derbyPort = freePort(), smtpPort = freePort(), apnsPort = freePort(), mdsPort = freePort();
        // A new folder under target, relative to the working directory, on every start.
        Path home = Files.createTempDirectory(Files.createDirectories(Paths.get("target")), "mobile-home").toAbsolutePath();
        copyHome(Paths.get("home"), home);
        Path startup = home.resolve("configuration/startup.xml");
        // Depends on the shipped startup.xml containing ":9300/", "localhost:1527" and
        // "localhost:2525". If it doesn't, the copy keeps the shipped ports.
        Files.writeString(startup, Files.readString(startup).replace(":9300/", ":" + httpPort + "/")
                .replace("localhost:1527", "localhost:" + derbyPort).replace("localhost:2525", "localhost:" + smtpPort));
        Path settings = home.resolve("configuration/mob.settings.xml");
        // The settings are added before the closing tag, which the shipped file must contain.
        Files.writeString(settings, Files.readString(settings).replace("</settings>",
                "<setting name=\"ApplePushNotification.Port\">" + apnsPort + "</setting><setting name=\"MDS.Port0\">" + mdsPort + "</setting></settings>"));
        // Created here because copyHome leaves out temp and logs.
        Files.createDirectories(home.resolve("temp"));
        Path logs = Files.createDirectories(home.resolve("logs"));

        // Set before NetworkServerControl is created, so Derby takes its home and log from them.
        System.setProperty("derby.system.home", home.resolve("data").toString());
        System.setProperty("derby.stream.error.file", logs.resolve("derby.log").toString());
        NetworkServerControl derby = new NetworkServerControl(InetAddress.getByName("localhost"), derbyPort);
        derby.start(new PrintWriter(new FileWriter(logs.resolve("derby-server.log").toFile()), true));
        // Pings up to 101 times, 100 ms apart. The last failure is rethrown.
        for (int i = 0;; i++) {
            try {
                derby.ping();
                break;
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }

        String dispatcherUrl = "http://localhost:" + httpPort + "/p2pd/servlet/dispatch";
        // These properties must be set before Dispatcher.start reads them.
        System.setProperty("mobile.home", home.toString());
        System.setProperty("log4j.configuration", home.resolve("configuration/log4j.properties").toUri().toString());
        System.setProperty("mobile.dispatcher.url", dispatcherUrl);
        System.setProperty(Dispatcher.APNS_PORT_PROPERTY, Integer.toString(apnsPort));
        System.setProperty(Dispatcher.MDS_PORT_PROPERTY, Integer.toString(mdsPort));
        Dispatcher dispatcher = Dispatcher.start();
        // Stops the dispatcher before Derby. A Derby shutdown failure is printed, not thrown.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            dispatcher.shutdown();
            try {
                derby.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        // Assigned only after everything has started, so a failed start leaves it null and the
        // next call starts again with new ports and a new home folder.
        serviceUrl = dispatcherUrl + "/mobileService";
        return serviceUrl;
    }

    /**
     * The Authorization header value for HTTP Basic credentials.
     */
    public static String basic(String user, String password)
    {
        // User and password joined by a colon, UTF-8 encoded and then Base64 encoded.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Copies the shipped home folder, leaving out what a start from it made (database, logs, temp).
     */
    private static void copyHome(Path from, Path to) throws Exception
    {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path relative = from.relativize(file);
                // Only the top-level data, logs and temp folders are left out; folders of those
                // names further down are copied. The root maps to the target folder itself.
                if (relative.getNameCount() > 0 && Arrays.asList("data", "logs", "temp").contains(relative.getName(0).toString())) {
                    continue;
                }
                Path target = to.resolve(relative.toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    // Copies without replacing, which works because the target folder is new and
                    // empty.
                    Files.copy(file, target);
                }
            }
        }
    }
}
