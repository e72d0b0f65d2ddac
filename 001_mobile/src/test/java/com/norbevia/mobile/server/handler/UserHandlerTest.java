/*
 * Exercises the user REST paths of the test server over HttpURLConnection. open builds each
 * request with the administrator's basic credentials and optional cookies, and text reads the
 * reply only after insisting on status 200. Tests that need a sign-on first fetch /user/home,
 * collect its Set-Cookie values with cookies, and replay the passport and session cookies, with
 * the XSRF token sent as a query parameter. The render test chains three operations on one render
 * id: compile, put on the dashboard, then delete from the inbox.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J10: the user REST paths /user[/<id>]/<sub>: namespace, home, favourites with the CSRF token of
 * the sign-on, dashboard, inbox, the storage key route and logoff. Runs as admin.
 */
class UserHandlerTest
{
    /**
     * Builds the request but does not send it; it goes out when a caller reads the response code
     * or stream. With basic false the Authorization header is left out, so the request rests on
     * the cookie alone, as the logoff check needs.
     */
    private static HttpURLConnection open(String method, String path, String cookie, boolean basic) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + path).openConnection();
        connection.setRequestMethod(method);
        if (basic) {
            connection.setRequestProperty("Authorization", TestServer.basic("admin", "admin1"));
        }
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        return connection;
    }

    /**
     * Fails on any status but 200 before reading, so callers never parse an error body as if it
     * were a reply.
     */
    private static String text(HttpURLConnection connection) throws Exception
    {
        assertEquals(200, connection.getResponseCode());
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String get(String path) throws Exception
    {
        return text(open("GET", path, null, true));
    }

    /** The cookies the reply sets, by name. */
    private static Map<String, String> cookies(HttpURLConnection connection)
    {
        Map<String, String> cookies = new HashMap<String, String>();
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    // Keeps only the name=value part before the first attribute, so
                    // 'cam_passport=abc; Path=/' becomes cam_passport -> abc. Splitting at the
                    // first '=' keeps a value that itself contains '=' whole. A later header with
                    // the same name overwrites the earlier entry.
                    String pair = value.split(";")[0];
                    cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
        }
        return cookies;
    }

    @Test
    void namespaceAndHomeDescribeTheSignedOnUser() throws Exception
    {
        // The namespace search path appears XML-escaped inside the attribute, hence the &quot;
        // around local.
        String namespace = get("/user/namespace");
        assertTrue(namespace.contains("displayName=\"Ada Admin\"") && namespace.contains("<namespace searchPath=\"CAMID(&quot;local&quot;)\" name=\"local\"/>"), namespace);

        // Asking for home.json is expected to give a JSON object with a home member, unlike the
        // XML replies of the other paths.
        String home = get("/user/2/home.json");
        assertTrue(home.startsWith("{") && home.contains("\"home\":{") && home.contains("\"displayName\":\"Ada Admin\""), home);

        String iosHome = get("/user/home2?platform=IOS");
        // The IOS form must carry a numeric userId, a 32-hex-digit uuId and a timestamp attribute;
        // (?s) lets .* cross the line breaks in the reply.
        assertTrue(iosHome.matches("(?s).*<home userId=\"\\d+\" uuId=\"[0-9a-f]{32}\" .*timestamp=\".*"), iosHome);
    }

    @Test
    void favouriteChangesNeedTheCsrfTokenOfTheSignOn() throws Exception
    {
        HttpURLConnection signOn = open("GET", "/user/home", null, true);
        text(signOn);
        Map<String, String> set = cookies(signOn);
        // The XSRF-TOKEN cookie is left out of the replayed Cookie header, so the token reaches
        // the server only as mob_csrf.
        String cookie = "cam_passport=" + set.get("cam_passport") + "; usersessionid=" + set.get("usersessionid");
        // Encoded because the token goes into a query string, where reserved characters would
        // otherwise change meaning.
        String token = URLEncoder.encode(set.get("XSRF-TOKEN"), "UTF-8");

        // Same cookies but a made-up token: the reply still has status 200 and must carry error
        // code 1011 instead of a fav.
        String forged = text(open("GET", "/user/fav/store:iSalesDashboard?mob_mthd=put&mob_csrf=HmacSHA256:forged", cookie, true));
        assertTrue(forged.contains("<code>1011</code>"), forged);

        // A GET with mob_mthd=put is expected to add the store item as a favourite and answer with
        // the new fav element.
        String added = text(open("GET", "/user/fav/store:iSalesDashboard?mob_mthd=put&mob_csrf=" + token, cookie, true));
        assertTrue(added.contains("<fav ") && added.contains("storeId=\"iSalesDashboard\""), added);

        // The removal names the item in storeID("...") form, with the quotes encoded as %22, and
        // the reply is the home, which must no longer list it.
        String removed = text(open("DELETE", "/user/fav/storeID(%22iSalesDashboard%22)?mob_csrf=" + token, cookie, true));
        assertTrue(removed.contains("<home ") && !removed.contains("storeId=\"iSalesDashboard\""), removed);
    }

    @Test
    void renderBecomesTheDashboardAndLeavesWithTheInbox() throws Exception
    {
        // Compiles the report first to get a fresh render id from the renderID element; the
        // dashboard and inbox steps both act on that id.
        Matcher m = Pattern.compile("<renderID>(\\d+)</renderID>").matcher(get("?mob_op=compileReport&mob_res=iRevenueView&platform=ANDROID&mob_nac=1"));
        assertTrue(m.find());
        String id = m.group(1);

        String dashboard = get("/user/dashboard/" + id + "?mob_mthd=put&platform=ANDROID");
        assertTrue(dashboard.contains("<render id=\"" + id + "\"") && dashboard.contains("label=\"Revenue View\" id=\"" + id + "\""), dashboard);

        // Deleting from the inbox is expected to remove both the render and its dashboard entry,
        // so the returned home holds no element with that id.
        String home = text(open("DELETE", "/user/inbox/" + id + "?platform=ANDROID", null, true));
        assertTrue(home.contains("<home ") && !home.contains(" id=\"" + id + "\""), "render and dashboard are gone: " + home);
    }

    @Test
    void keyPathReachesTheStorageKeyOfTheDevice() throws Exception
    {
        // The mob_session cookie gives a device id and platform; the key route for that device
        // must answer with the key content type and the AES256 key-type header.
        HttpURLConnection connection = open("GET", "/user/2/key/device?platform=IOS", "mob_session=\"di=device-j10|p=IOS\"", true);
        text(connection);
        assertEquals("application/x-mob-key", connection.getContentType());
        assertEquals("AES256", connection.getHeaderField("X-Mob-Key-Type"));
    }

    @Test
    void logoffEndsThePassport() throws Exception
    {
        HttpURLConnection signOn = open("GET", "/user/home", null, true);
        text(signOn);
        // Only the passport cookie is kept, so the later check depends on nothing but that
        // passport.
        String passport = "cam_passport=" + cookies(signOn).get("cam_passport");

        assertEquals("Logoff Complete", text(open("GET", "/user/logoff", passport, true)));

        // Sent without basic credentials: a passport still in force would give 200, while a 401
        // with a Basic challenge shows the logoff ended it.
        HttpURLConnection after = open("GET", "/user/home", passport, false);
        assertEquals(401, after.getResponseCode(), "the passport ended with the logoff");
        assertTrue(after.getHeaderField("WWW-Authenticate").startsWith("Basic"));
    }
}
