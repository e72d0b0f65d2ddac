/*
 * Uploads a prompt answers body in two chunks with chunkRequest, checking the stored length after
 * each, then runs iRegionReport naming the stored record through mob_tsid. A second test checks
 * that records are kept per user: another user's chunk that names the first record's id starts a
 * new record, and that user's run cannot read the first record.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.common.CMBase64;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J37: a request body sent in chunks into temporary storage, then read back as the prompt answers
 * of a report run through mob_tsid.
 */
class ChunkedRequestHandlerTest
{
    /**
     * Sends the request as alice.
     */
    private static String get(String query) throws Exception
    {
        return get("alice", "alice1", query);
    }

    private static String get(String user, String password, String query) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + query).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic(user, password));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void chunkedPromptAnswersAnswerTheReportRun() throws Exception
    {
        String answers = "<promptAnswers xmlns=\"http://developer.norbevia.com/schemas/rds/types/2\"><promptValues><name>pRegion</name>"
                + "<values><item><use>South</use><display>South</display></item></values></promptValues></promptAnswers>";
        // The answers are compressed and then Base64-encoded on one line, so the body is plain
        // text that can be split at any point and sent in query parameters.
        String body = CMBase64.encodeBytes(CompressionHelper.compress(answers.getBytes(StandardCharsets.UTF_8)), CMBase64.DONT_BREAK_LINES);
        // Integer division splits the body: 101 chars give a first chunk of 50 and a second of 51.
        String first = body.substring(0, body.length() / 2);

        // The first chunk names no mob_res, so a new record is made; the reply gives its id and
        // its current length.
        Matcher created = Pattern.compile("<chunkedRequest id=\"(\\d+)\" length=\"(\\d+)\"/>")
                .matcher(get("?mob_op=chunkRequest&mob_mthd=POST&mob_nac=1&mob_bdy=" + URLEncoder.encode(first, "UTF-8")));
        assertTrue(created.find());
        assertEquals(first.length(), Integer.parseInt(created.group(2)));
        String id = created.group(1);

        // Naming the record's id in mob_res appends to it; the length is then the whole body, so
        // 50 plus 51 gives 101.
        String appended = get("?mob_op=chunkRequest&mob_mthd=POST&mob_nac=1&mob_res=" + id + "&mob_bdy=" + URLEncoder.encode(body.substring(first.length()), "UTF-8"));
        assertTrue(appended.contains("<chunkedRequest id=\"" + id + "\" length=\"" + body.length() + "\"/>"), appended);

        // The stored record is named as /tmp/ followed by its id.
        String run = get("?mob_op=compileReport&mob_res=iRegionReport&platform=ANDROID&mob_nac=1&mob_tsid=/tmp/" + id);
        assertTrue(run.contains("<render><renderID>"), "answered, so the report runs instead of prompting: " + run);
    }

    @Test
    void anotherUsersChunkGoesToARecordOfItsOwnAndDoesNotReadTheFirst() throws Exception
    {
        Pattern reply = Pattern.compile("<chunkedRequest id=\"(\\d+)\" length=\"(\\d+)\"/>");
        Matcher alice = reply.matcher(get("?mob_op=chunkRequest&mob_mthd=POST&mob_nac=1&mob_bdy=alicepart"));
        assertTrue(alice.find());
        String id = alice.group(1);

        // admin names alice's id but gets a different id, with a length of only its own chunk, 9.
        Matcher admin = reply.matcher(get("admin", "admin1", "?mob_op=chunkRequest&mob_mthd=POST&mob_nac=1&mob_res=" + id + "&mob_bdy=adminpart"));
        assertTrue(admin.find());
        assertNotEquals(id, admin.group(1));
        assertEquals("adminpart".length(), Integer.parseInt(admin.group(2)));

        // alice's record still holds only her part, so appending gives 9 plus 4, 13 chars.
        String appended = get("?mob_op=chunkRequest&mob_mthd=POST&mob_nac=1&mob_res=" + id + "&mob_bdy=more");
        assertTrue(appended.contains("<chunkedRequest id=\"" + id + "\" length=\"" + "alicepartmore".length() + "\"/>"), appended);

        String run = get("admin", "admin1", "?mob_op=compileReport&mob_res=iRegionReport&platform=ANDROID&mob_nac=1&mob_tsid=/tmp/" + id);
        // Code 1120 shows admin's run did not take alice's record as its answers.
        assertTrue(run.contains("<code>1120</code>"), "another user's stored answers are not read: " + run);
    }
}
