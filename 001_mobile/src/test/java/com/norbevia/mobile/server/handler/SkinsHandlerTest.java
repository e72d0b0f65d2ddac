/*
 * Uploads a theme as multipart/form-data: a zip holding one stylesheet, the theme name, and a JSON
 * array of group ids. The test reads back the skin id from the reply, then checks the
 * administrator's browse list, the inbox entry and the stylesheet served from the theme. Deleting
 * the theme by its render id must remove it from the reply and from the iOS home listing. An
 * account without mobile administration rights is refused with 1182.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.InboxClient;
import com.norbevia.mobile.server.ReportRunClient;
import com.norbevia.mobile.server.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * J34: a mobile administrator uploads a theme (a zip) for user groups, lists the themes and
 * deletes one; the members of the groups find the theme's files in their inbox. Themes are on in
 * the shipped settings (Themes.Feature).
 */
class SkinsHandlerTest
{
    /**
     * The boundary must match in the Content-Type header, in each part and in the closing line.
     */
    private static final String BOUNDARY = "skin-upload-boundary";

    private static String upload(String user, String password, String name) throws Exception
    {
        // The zip is built in memory with a single entry, css/theme.css. Closing the
        // ZipOutputStream writes the central directory before toByteArray is called.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("css/theme.css"));
            out.write("body { color: navy; }".getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Three fields in order: the zip file, the theme name, and skinGroupID as a JSON array
        // holding one group id.
        part(body, "Content-Disposition: form-data; name=\"skinFile\"; filename=\"theme.zip\"\r\nContent-Type: application/zip", zip.toByteArray());
        part(body, "Content-Disposition: form-data; name=\"skinName\"", name.getBytes(StandardCharsets.UTF_8));
        part(body, "Content-Disposition: form-data; name=\"skinGroupID\"", "[\"iMobileUsersGroup\"]".getBytes(StandardCharsets.UTF_8));
        // The closing boundary has -- on both sides and ends the form.
        body.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.US_ASCII));

        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + "/skins/upload?mob_nac=1").openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic(user, password));
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        connection.setDoOutput(true);
        // try-with-resources closes the request body before the response is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toByteArray());
        }
        return new String(ReportRunClient.read(connection.getInputStream()), StandardCharsets.UTF_8);
    }

    private static void part(ByteArrayOutputStream body, String headers, byte[] content) throws Exception
    {
        // Headers are ASCII and end with a blank line; the content bytes follow unchanged, then
        // CRLF before the next boundary.
        body.write(("--" + BOUNDARY + "\r\n" + headers + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        body.write(content);
        body.write("\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    private static String admin(String pathAndQuery, String form) throws Exception
    {
        // A null form is passed for browse and a form body for delete; the reply is read as UTF-8.
        return new String(ReportRunClient.read(ReportRunClient.send("admin", "admin1", pathAndQuery, form).getInputStream()), StandardCharsets.UTF_8);
    }

    @Test
    void themeIsUploadedFoundByItsGroupAndDeleted() throws Exception
    {
        String uploaded = upload("admin", "admin1", "Navy Theme");
        // The reply pairs the new render id and its name with the group id and the group's display
        // name.
        Matcher skin = Pattern.compile("<skin><render id=\"(\\d+)\" name=\"Navy Theme\"/><group id=\"iMobileUsersGroup\" name=\"Mobile Users\"/></skin>").matcher(uploaded);
        assertTrue(uploaded.contains("<code>success</code>") && skin.find(), uploaded);
        int renderId = Integer.parseInt(skin.group(1));

        assertTrue(admin("/skins/browse?mob_nac=1", null).contains("<render id=\"" + renderId + "\" name=\"Navy Theme\"/>"));
        String entry = InboxClient.entry(renderId);
        // The theme's inbox entry must carry portalItemType 63.
        assertTrue(entry.contains("portalItemType=\"63\""), entry);
        // Files inside the zip are served as resources of the theme, keyed by their path in the
        // archive.
        assertTrue(InboxClient.resource(InboxClient.resources(renderId).get("css/theme.css")).contains("color: navy"));

        // renders takes a JSON array of ids, so several themes could be deleted in one request.
        String deleted = admin("/skins/delete?mob_nac=1", InboxClient.form("renders", "[" + renderId + "]"));
        assertTrue(deleted.contains("<code>success</code>") && !deleted.contains("Navy Theme"), deleted);
        // After deletion, the iOS home listing of ReportRunClient's user must no longer contain
        // the theme's render.
        assertFalse(ReportRunClient.get("/user/home2?platform=IOS&mob_nac=1").contains("<render id=\"" + renderId + "\""));
    }

    @Test
    void userWithoutMobileAdministrationIsRefused() throws Exception
    {
        // The non-administrator account lacks mobile administration rights, so the upload is
        // refused with 1182.
        assertTrue(upload("alice", "alice1", "Alice Theme").contains("<code>1182</code>"));
    }
}
