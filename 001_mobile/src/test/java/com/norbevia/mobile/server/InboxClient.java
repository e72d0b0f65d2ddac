package com.norbevia.mobile.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.DocumentHelper;

/**
 * What a client reads of its renders through the server that TestServer starts: the render
 * entries of alice's iOS inbox (/user/home2) with their resources, a resource by its hash, the
 * viewer conversation that a report page's form carries; form bodies; and the mails that the
 * server sends to its SMTP server.
 */
public final class InboxClient
{
    private InboxClient()
    {
    }

    /** The render's entry in alice's iOS inbox listing (its start tag and content). */
    public static String entry(int renderId) throws Exception
    {
        // The non-greedy match stops at the first closing tag, so one entry never runs into the
        // next. Without DOTALL the entry has to be on a single line.
        Matcher m = Pattern.compile("<render id=\"" + renderId + "\"[^>]*>.*?</render>").matcher(ReportRunClient.get("/user/home2?platform=IOS&mob_nac=1"));
        assertTrue(m.find(), "render " + renderId + " is not in the inbox");
        return m.group();
    }

    /** The resources of the render in alice's inbox: path to hash, in listing order. */
    public static Map<String, String> resources(int renderId) throws Exception
    {
        Map<String, String> resources = new LinkedHashMap<String, String>();
        // Expects path before hash in each resource tag.
        Matcher m = Pattern.compile("<resource path=\"([^\"]*)\" hash=\"([^\"]*)\"").matcher(entry(renderId));
        while (m.find()) {
            // Only &amp; is unescaped; other entities stay as they are.
            resources.put(m.group(1).replace("&amp;", "&"), m.group(2));
        }
        return resources;
    }

    /** The text of alice's resource of that hash. */
    public static String resource(String hash) throws Exception
    {
        // The hash goes into the query without encoding.
        return ReportRunClient.get("?mob_op=resource&mob_nac=1&hash=" + hash);
    }

    /** The viewer conversation that the page's form carries (ui.conversation). */
    public static String conversation(String page)
    {
        Matcher m = Pattern.compile("name=\"ui.conversation\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(m.find(), "no conversation in " + page);
        return m.group(1);
    }

    /** A form body of name and value pairs. */
    public static String form(String... namesAndValues)
    {
        StringBuilder form = new StringBuilder();
        // Takes name and value in pairs; an odd count throws on the last name. Example: form("a",
        // "1 2", "b", "x&y") gives "a=1+2&b=x%26y".
        for (int i = 0; i < namesAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(namesAndValues[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return form.toString();
    }

    /**
     * Listens on the SMTP port of the server's startup configuration and completes with the
     * transcript of the first mail that contains the text (earlier mails are taken and dropped).
     */
    public static CompletableFuture<String> nextMail(String containing) throws Exception
    {
        TestServer.start();
        // Reads the copy of startup.xml under mobile.home, which TestServer.start sets. The value
        // is host:port.
        String smtpServer = DocumentHelper.parseText(Files.readString(Paths.get(System.getProperty("mobile.home"), "configuration", "startup.xml")))
                .selectSingleNode("/startup/NC/parameter[@name='smtpMailServer']/value").getText().trim();
        // Bound before the future is returned, so mail sent right after nextMail returns finds the
        // port listening. It listens only on loopback, with a backlog of 1.
        ServerSocket smtp = new ServerSocket(Integer.parseInt(smtpServer.split(":")[1]), 1, InetAddress.getLoopbackAddress());
        // If no mail arrives within 30 seconds, accept throws and the future completes
        // exceptionally.
        smtp.setSoTimeout(30000);
        return CompletableFuture.supplyAsync(() -> {
            // The socket is closed once a match is found or on failure, so a later nextMail can
            // bind the same port again.
            try (ServerSocket server = smtp) {
                while (true) {
                    String transcript = receive(server);
                    if (transcript.contains(containing)) {
                        return transcript;
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** One SMTP conversation that answers every command (no AUTH offered); its client lines. */
    private static String receive(ServerSocket server) throws Exception
    {
        StringBuilder transcript = new StringBuilder();
        try (Socket client = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = client.getOutputStream();
            // The greeting goes out before anything is read, as SMTP clients wait for it.
            out.write("220 localhost\r\n".getBytes(StandardCharsets.US_ASCII));
            boolean inData = false;
            String line;
            // A client that closes without QUIT ends the conversation with the transcript so far.
            while ((line = in.readLine()) != null) {
                transcript.append(line).append('\n');
                String reply = null;
                // Message lines are kept in the transcript, so the text can be matched in the mail
                // body. Only a lone "." ends the data.
                if (inData) {
                    if (line.equals(".")) {
                        inData = false;
                        reply = "250 queued";
                    }
                } else if (line.toUpperCase().startsWith("DATA")) {
                    inData = true;
                    reply = "354 go ahead";
                } else if (line.toUpperCase().startsWith("QUIT")) {
                    out.write("221 bye\r\n".getBytes(StandardCharsets.US_ASCII));
                    break;
                } else {
                    reply = "250 ok";
                }
                if (reply != null) {
                    out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
        }
        return transcript.toString();
    }
}
