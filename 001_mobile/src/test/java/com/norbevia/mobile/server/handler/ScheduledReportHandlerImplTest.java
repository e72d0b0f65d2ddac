/*
 * Plays the scheduler and checks everything a delivery produces. First the devices sign on through
 * mob_op=about with a mob_session cookie naming platform and device. Then deliver posts a
 * multipart/related body as the administrator: the SOAP rns1:run envelope, then one output part
 * that the envelope's memo part points at by Content-ID. After that, the test checks the SOAP
 * reply, the render in the recipient's iOS inbox and its page, and the pushes that BIServer
 * recorded. It also checks the inbox sync block in the administrator's next about reply and the
 * audit log line. Push delivery runs apart from the reply, so pushes are polled instead of read
 * once.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.biserver.BIServer;
import com.norbevia.mobile.server.TestServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J39 with J40, J41 and the audit of J47: the scheduler delivers a report output to mobile
 * recipients by sending an rns1:run request (multipart/related: the SOAP envelope, then the memo
 * parts) to the mobile service, which answers through the dispatcher's asynchronous path.
 */
class ScheduledReportHandlerImplTest
{
    /**
     * The search path is used unencoded as objectPath; the audit line records the same report
     * under its folder path.
     */
    private static final String REVENUE = "/content/folder[@name='Sales']/report[@name='Revenue by Region']";
    /**
     * The device token sent in the iOS session's pi field; pushes for that device are recorded
     * with "apns " before it.
     */
    private static final String IPHONE_TOKEN = "5c4ed01e0123456789abcdef0123456789abcdef0123456789abcdef5c4ed01e";
    /**
     * The device id in the RIM session's di field; pushes for that device are recorded with "mds "
     * before it.
     */
    private static final String BLACKBERRY_PIN = "2100DE1C";

    private static String iosSession()
    {
        // The cookie value is quoted and its fields are separated by |, and a test builds a fresh
        // value on each call.
        return "mob_session=\"p=IOS|di=IOS:scheduled-test|pi=" + IPHONE_TOKEN + "|esm=2\"";
    }

    private static String rimSession()
    {
        return "mob_session=\"p=RIM|di=RIM:" + BLACKBERRY_PIN + "|esm=2\"";
    }

    private static HttpURLConnection connect(String user, String password, String cookie, String query) throws Exception
    {
        // The query is appended straight to the base URL from TestServer.start(), so it must begin
        // with ? or a path.
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + query).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic(user, password));
        connection.setRequestProperty("Cookie", cookie);
        // getResponseCode sends the request. A non-200 answer stops the test here and reports the
        // query that caused it.
        assertEquals(200, connection.getResponseCode(), query);
        return connection;
    }

    private static String get(String user, String password, String cookie, String query) throws Exception
    {
        return new String(connect(user, password, cookie, query).getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Sends the scheduler's run request as the schedule's owner (admin); returns the reply envelope. */
    private static String deliver(String objectPath, String recipient, String html) throws Exception
    {
        // HTML output is the common case, so this overload supplies text/html as the part's data
        // type.
        return deliver(objectPath, recipient, html, "text/html");
    }

    /** The same with an output part of the given data type. */
    private static String deliver(String objectPath, String recipient, String output, String dataType) throws Exception
    {
        // nanoTime gives each delivery its own requestContext. The options array declares
        // bus:option[4] and holds exactly four items: to, runContext, the locale context and
        // memoPart. The memo part's data href cid:output1 must match the second MIME part's
        // Content-ID.
        String envelope = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
                + " xmlns:rns1=\"http://developer.norbevia.com/schemas/mobileService/1\">"
                + "<SOAP-ENV:Header><bus:biBusHeader><tracking><requestContext>scheduled-" + System.nanoTime()
                + "</requestContext></tracking></bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body><rns1:run>"
                + "<objectPath xsi:type=\"bus:searchPathSingleObject\">" + objectPath + "</objectPath>"
                + "<options xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:option[4]\">"
                + "<item><name>to</name><value SOAP-ENC:arrayType=\"xs:string[1]\"><item>" + recipient + "</item></value></item>"
                + "<item><name>runContext</name><value SOAP-ENC:arrayType=\"xs:string[1]\"><item>event-1</item></value></item>"
                + "<item><name>http://developer.norbevia.com/ceba/constants/mobileGenericOptionEnum#context</name>"
                + "<value>&lt;context&gt;&lt;locales&gt;&lt;locale&gt;en-us&lt;/locale&gt;&lt;/locales&gt;&lt;/context&gt;</value></item>"
                + "<item><name>memoPart</name><value xsi:type=\"bus:memoPartComposite\"><parts SOAP-ENC:arrayType=\"bus:memoPart[1]\">"
                + "<item xsi:type=\"bus:memoPartMIMEAttachment\"><name>output</name><contentID>en-us</contentID>"
                + "<dataType>" + dataType + "</dataType><data href=\"cid:output1\"/></item></parts></value></item>"
                + "</options></rns1:run></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        // The body is assembled in memory so it can be written in one call after the headers are
        // set.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each part starts with --part-boundary and CRLF and ends before the next boundary. The
        // closing --part-boundary-- ends the body. The output is inserted as UTF-8 text, so this
        // helper carries text parts only.
        body.writeBytes(("--part-boundary\r\nContent-Type: text/xml; charset=utf-8\r\n\r\n" + envelope
                + "\r\n--part-boundary\r\nContent-Type: " + dataType + "\r\nContent-ID: output1\r\n\r\n" + output
                + "\r\n--part-boundary--\r\n").getBytes(StandardCharsets.UTF_8));

        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start()).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", TestServer.basic("admin", "admin1"));
        // type="text/xml" marks the first part, the envelope, as the root of the multipart/related
        // body; the boundary must match the one used above.
        connection.setRequestProperty("Content-Type", "multipart/related; type=\"text/xml\"; boundary=part-boundary");
        connection.setRequestProperty("SOAPAction", "http://developer.norbevia.com/schemas/mobileService/1");
        connection.getOutputStream().write(body.toByteArray());
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Polls BIServer.receivedPushes until every needle appears in some push, checking up to 101
     * times with 100 ms sleeps, about 10 seconds. It then returns whatever list it has even if
     * incomplete, so the caller's assertions report what is missing.
     */
    private static List<String> pushesWhenSent(String... needles) throws Exception
    {
        for (int i = 0;; i++) {
            List<String> pushes = BIServer.receivedPushes();
            boolean all = true;
            for (String needle : needles) {
                // &= keeps the result true only if each needle matches; different needles may
                // match different pushes.
                all &= pushes.stream().anyMatch(push -> push.contains(needle));
            }
            if (all || i == 100) {
                return pushes;
            }
            Thread.sleep(100);
        }
    }

    @Test
    void deliveredOutputReachesTheGroupMembersInboxesAndTheirDevices() throws Exception
    {
        // the devices sign on; the session cookie the server sets names the user id
        Matcher userID = Pattern.compile("[|\"]uid=(\\d+)[|\"]")
                .matcher(connect("alice", "alice1", iosSession(), "?mob_op=about").getHeaderFields().toString());
        // The uid is found in the Set-Cookie text within the header map's toString, bounded by |
        // or a quote; the second sign-on only registers the RIM device.
        assertTrue(userID.find());
        get("admin", "admin1", rimSession(), "?mob_op=about");

        // The recipient is a group, so both signed-on members, and their devices, receive this
        // delivery.
        String reply = deliver(REVENUE, "CAMID(\"local:g:Mobile Users\")", "<html><body><table><tr><td>East</td><td>4711</td></tr></table></body></html>");
        assertTrue(reply.contains("<rns1:runResponse") && reply.contains(">complete</bus:status>"), reply);

        // the iOS inbox of alice lists the scheduled render (source code 1), its page shows the output
        Matcher render = Pattern.compile("<render id=\"(\\d+)\" title=\"Revenue by Region\"[^>]* sourceCode=\"1\"")
                .matcher(get("alice", "alice1", iosSession(), "/user/" + userID.group(1) + "/home2?platform=IOS"));
        // A missing match means alice's home2 listing never showed the scheduled render titled
        // after the report.
        assertTrue(render.find());
        String renderID = render.group(1);
        String page = get("alice", "alice1", iosSession(), "/renders/" + renderID + "/report/p1i.html");
        assertTrue(page.contains("<td colspan=\"1\" rowspan=\"1\">4711</td>"), page);

        // J40: alice's iPhone through the Apple push gateway, admin's BlackBerry through MDS
        List<String> pushes = pushesWhenSent("apns " + IPHONE_TOKEN, "mds " + BLACKBERRY_PIN);
        // The iOS push carries the report title as a localization argument and the render id under
        // "ri".
        assertTrue(pushes.stream().anyMatch(push -> push.startsWith("apns " + IPHONE_TOKEN)
                && push.contains("\"loc-args\":[\"Revenue by Region\"]") && push.contains("\"ri\":" + renderID)), pushes.toString());
        // The RIM push carries an s2 block for the administrator's user with an inbox that names
        // the render.
        assertTrue(pushes.stream().anyMatch(push -> push.startsWith("mds " + BLACKBERRY_PIN)
                && push.contains("<s2 user='CAMID(\"local:u:admin\")'><inbox>") && push.contains(renderID)), pushes.toString());

        // J41: admin's next XML reply carries the sync content with the new render in the inbox
        String about = get("admin", "admin1", rimSession(), "?mob_op=about");
        Matcher inbox = Pattern.compile("<s2><inbox>([^<]*)</inbox></s2>").matcher(about);
        // The inbox is a colon-separated list of render ids; the pattern accepts the new id as a
        // whole element at any position.
        assertTrue(inbox.find() && inbox.group(1).matches("(.*:)?" + renderID + "(:.*)?"), about);

        // J47: the delivery is audited
        String audit = Files.readString(Paths.get(System.getProperty("mobile.home"), "logs", "Audit.RTUsage.MOB.log"));
        // The audit line names the report by its folder path, not by the search path that was
        // sent.
        assertTrue(audit.contains("operation=Deliver objectPath=/Public Folders/Sales/Revenue by Region status=Success"), audit);
    }

    @Test
    void deliveredDashboardWithoutViewerFidelityIsRenderedFromItsLayoutData() throws Exception
    {
        Matcher userID = Pattern.compile("[|\"]uid=(\\d+)[|\"]")
                .matcher(connect("alice", "alice1", iosSession(), "?mob_op=about").getHeaderFields().toString());
        assertTrue(userID.find());
        // The layout data comes from a classpath resource next to BIServer and is sent as the
        // output part's content.
        String layoutData = new String(BIServer.class.getResourceAsStream("/biserver/dashboard/page1.xml").readAllBytes(), StandardCharsets.UTF_8);

        // application/octet-stream and a single-user recipient; the render must still come out as
        // one HTML page.
        String reply = deliver("/content/folder[@name='Sales']/dashboard[@name='Sales Dashboard']", "CAMID(\"local:u:alice\")",
                layoutData, "application/octet-stream");
        assertTrue(reply.contains(">complete</bus:status>"), reply);

        // a dashboard never takes the viewer, so its part goes through the layout-data output
        Matcher render = Pattern.compile("<render id=\"(\\d+)\" title=\"Sales Dashboard\"[^>]* sourceCode=\"1\"[^>]* pageCount=\"1\"")
                .matcher(get("alice", "alice1", iosSession(), "/user/" + userID.group(1) + "/home2?platform=IOS"));
        // pageCount="1": the single layout-data page becomes one render page.
        assertTrue(render.find());
        String page = get("alice", "alice1", iosSession(), "/renders/" + render.group(1) + "/report/p1i.html");
        assertTrue(page.contains("Sales at a glance") && page.contains("<span>200</span>"), page);
    }

    @Test
    void deliveryOfAnUnknownReportIsAnsweredWithAFault() throws Exception
    {
        String reply = deliver("/content/folder[@name='Sales']/report[@name='No Such Report']", "CAMID(\"local:u:alice\")", "<html/>");

        // The refusal arrives as a SOAP fault carrying errorCode 1101, not as a mobile failure
        // response.
        assertTrue(reply.contains("<SOAP-ENV:Fault>") && reply.contains("<errorCode>1101</errorCode>"), reply);
    }
}
