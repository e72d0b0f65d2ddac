package com.norbevia.mobile.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.util.base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests to the server that TestServer starts, sent as the report-run tests' clients send them:
 * a query or REST path after the service URL, HTTP Basic credentials, an optional form body.
 */
public final class ReportRunClient
{
    public static final String PROMPT_ANSWERS = "<promptAnswers xmlns=\"http://developer.norbevia.com/schemas/rds/types/2\">"
            + "<promptValues><name>pRegion</name><values><item><SimplePValue><inclusive>true</inclusive><useValue>North</useValue>"
            + "</SimplePValue></item></values></promptValues></promptAnswers>";

    /** Each user's cam_passport cookie, kept as a client keeps it: a user's requests share one session. */
    private static final Map<String, String> PASSPORTS = new ConcurrentHashMap<String, String>();

    private ReportRunClient()
    {
    }

    /**
     * Sends the request (a POST when form is not null) as the user, with the user's passport
     * cookie, and returns the open connection; redirects are not followed.
     */
    public static HttpURLConnection send(String user, String password, String pathAndQuery, String form) throws Exception
    {
        // Calling start on each request costs nothing after the first call.
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + pathAndQuery).openConnection();
        // Not following redirects lets tests see 3xx answers and their Location headers.
        connection.setInstanceFollowRedirects(false);
        // Basic credentials go with every request, even when a passport cookie is sent as well.
        connection.setRequestProperty("Authorization", TestServer.basic(user, password));
        if (PASSPORTS.containsKey(user)) {
            connection.setRequestProperty("Cookie", "cam_passport=" + PASSPORTS.get(user));
        }
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the headers sends the request. The passport is taken from any response,
        // including errors, and stored without its attributes (the part before the first ';'). The
        // newest one replaces the old. The status line's null header name never equals Set-Cookie.
        connection.getHeaderFields().forEach((name, values) -> values.stream()
                .filter(cookie -> "Set-Cookie".equalsIgnoreCase(name) && cookie.startsWith("cam_passport="))
                .forEach(cookie -> PASSPORTS.put(user, cookie.split(";")[0].substring("cam_passport=".length()))));
        return connection;
    }

    /** The body of alice's GET, which must answer 200. */
    public static byte[] bytes(String pathAndQuery) throws Exception
    {
        HttpURLConnection connection = send("alice", "alice1", pathAndQuery, null);
        // Any status other than 200 fails before the body is read.
        assertTrue(connection.getResponseCode() == 200, pathAndQuery + " answered " + connection.getResponseCode());
        return read(connection.getInputStream());
    }

    /** The body of alice's GET as text. */
    public static String get(String pathAndQuery) throws Exception
    {
        return new String(bytes(pathAndQuery), StandardCharsets.UTF_8);
    }

    /** The body of alice's POST of one form field as text. */
    public static String post(String pathAndQuery, String field, String value) throws Exception
    {
        // Only the value is URL-encoded; the field name is sent as it is.
        HttpURLConnection connection = send("alice", "alice1", pathAndQuery, field + "=" + URLEncoder.encode(value, "UTF-8"));
        assertTrue(connection.getResponseCode() == 200, pathAndQuery + " answered " + connection.getResponseCode());
        return new String(read(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    public static byte[] read(InputStream in) throws Exception
    {
        // Closes the stream it is given.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toByteArray();
        }
    }

    /**
     * The render id of a run reply: {@code <renderID>n</renderID>}, {@code <render ... id="n"} or,
     * in JSON, {@code "renderID":"n"}.
     */
    public static int renderId(String reply)
    {
        // The first match in the reply wins. In a match, only the group of the alternative that
        // matched is set.
        Matcher matcher = Pattern.compile("<renderID>(\\d+)</renderID>|<render [^>]*\\bid=\"(\\d+)\"|\"renderID\":\"(\\d+)\"").matcher(reply);
        assertTrue(matcher.find(), "no render in " + reply);
        // Ends once it reaches the group that is set; find has succeeded, so one of groups 1 to 3
        // is not null.
        for (int group = 1;; group++) {
            if (matcher.group(group) != null) {
                return Integer.parseInt(matcher.group(group));
            }
        }
    }

    /** Waits until the render of alice's web-app run is finished. */
    public static void awaitRender(int renderId) throws Exception
    {
        awaitRender(renderId, null);
    }

    /**
     * Waits until the render of alice's run is finished: its status is complete, error or replaced
     * and it is in her inbox (the render-in-progress continue link answers notInProgress).
     * platform: the run's platform, null for the web app.
     */
    public static void awaitRender(int renderId, String platform) throws Exception
    {
        // The path segment that names this JVM's node in the render-in-progress URL.
        String node = base64.encode(2, NodeID.getSelf().getGuid().getBytes());
        String fields = "mob_nac=1" + (platform == null ? "" : "&platform=" + platform);
        // Up to 100 tries, 100 ms apart, so about 10 seconds plus the time the requests take. Both
        // checks must pass in the same try.
        for (int i = 0; i < 100; i++) {
            // (?s) lets .* match across the line breaks in the reply.
            if (get("?mob_op=renderStatus&mob_ir=" + renderId + "&" + fields).matches("(?s).*<renderStatus>(2|99|-1)</renderStatus>.*")
                    && get("/" + node + "/renderinprogress/" + renderId + "?mob_waitfor=6&" + fields).contains("notInProgress")) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("render " + renderId + " did not finish");
    }

    /** Runs the report for the platform through compileReport and waits for its render. */
    public static int runToEnd(String storeId, String platform) throws Exception
    {
        int renderId = renderId(get("?mob_op=compileReport&mob_nac=1&platform=" + platform + "&mob_res=" + storeId));
        awaitRender(renderId, platform);
        return renderId;
    }
}
