// Stand-in for the push targets the mobile server notifies: the Apple push gateway (binary frames over TCP) and the BlackBerry MDS push endpoint (HTTP POST /push?DESTINATION=..); each records what it receives.
package com.norbevia.biserver;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

final class PushListeners {
    private static final List<String> RECEIVED = new ArrayList<String>();

    private PushListeners() {
    }

    static synchronized List<String> received() {
        return new ArrayList<String>(RECEIVED);
    }

    private static void record(String line) {
        synchronized (PushListeners.class) {
            RECEIVED.add(line);
        }
        System.out.println("biserver: push received: " + line);
    }

    /**
     * Apple push frames: command byte 0, 2-byte token length, token, 2-byte payload length, UTF-8
     * JSON payload; each is recorded as "apns <token in hex> <payload>".
     */
    static void startApns(int port) throws IOException {
        // Frames arrive over plain TCP on the loopback address in this stub, unlike Apple's legacy
        // binary gateway, which accepts them only over TLS with a client certificate.
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Thread reader = new Thread(() -> readFrames(socket), "apns stand-in connection");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "apns stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    private static void readFrames(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
            while (true) {
                // The command byte is read but never checked, so each frame is parsed in the
                // simple layout; Apple's gateway reads commands 1 and 2 as frames carrying an
                // identifier and expiry before the token.
                int command = in.read();
                if (command < 0) {
                    return;
                }
                byte[] token = new byte[in.readUnsignedShort()];
                in.readFully(token);
                byte[] payload = new byte[in.readUnsignedShort()];
                in.readFully(payload);
                StringBuilder hex = new StringBuilder();
                for (byte b : token) {
                    hex.append(String.format("%02x", b));
                }
                record("apns " + hex + " " + new String(payload, StandardCharsets.UTF_8));
            }
        } catch (EOFException e) {
            record("apns incomplete frame");
        } catch (IOException e) {
            // the connection ended
        }
    }

    /** BlackBerry pushes: POST /push?DESTINATION=<pin>&...; each is recorded as "mds <pin> <body>". */
    static void startMds(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "mds stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.createContext("/push", exchange -> {
            try {
                byte[] body = Http.body(exchange);
                String destination = Http.form(exchange, new byte[0]).get("DESTINATION");
                record("mds " + destination + " " + new String(body, StandardCharsets.UTF_8));
                Http.send(exchange, 200, "text/plain", Http.utf8("pushed"));
            } finally {
                exchange.close();
            }
        });
        http.start();
    }
}
