/*
 * Runs iRevenueReport to its end and downloads its page databases through downloadDB: each page on
 * its own, a byte range of one, a compressed one, and one asked for by a user whose inbox does not
 * hold the render. Databases are read as ISO-8859-1 text so their strings can be searched byte for
 * byte.
 */
package com.norbevia.mobile.server.handler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.server.ReportRunClient;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * J21: downloadDB of a report's page databases as the native client library asks for them.
 */
class DownloadDBHandlerTest
{
    /**
     * ISO-8859-1 maps each byte to one char, so any bytes decode without replacement.
     */
    private static String text(byte[] database)
    {
        return new String(database, StandardCharsets.ISO_8859_1);
    }

    @Test
    void eachPageOfTheRenderHasItsOwnDatabase() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iRevenueReport", "ANDROID");
        // mob_ip is the page index counted from 0, so 1 asks for the second page.
        HttpURLConnection connection = ReportRunClient.send("alice", "alice1", "?mob_op=downloadDB&platform=ANDROID&mob_ip=1&mob_ir=" + renderId, null);
        assertEquals("application/x-mob-db", connection.getContentType());
        byte[] second = ReportRunClient.read(connection.getInputStream());
        // When the whole database is sent, the length header matches the bytes read.
        assertEquals(Integer.toString(second.length), connection.getHeaderField("X-Mob-DB-Length"));
        byte[] first = ReportRunClient.bytes("?mob_op=downloadDB&platform=ANDROID&mob_ip=0&mob_ir=" + renderId);

        assertTrue(text(first).contains("North") && !text(first).contains("Revenue notes"), "page 1 holds the regions");
        assertTrue(text(second).contains("Revenue notes") && !text(second).contains("North"), "page 2 holds the notes");
    }

    @Test
    void rangeOfTheDatabaseCarriesItsOffsetAndTheFullLength() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iRevenueReport", "ANDROID");
        byte[] whole = ReportRunClient.bytes("?mob_op=downloadDB&platform=ANDROID&mob_ip=0&mob_ir=" + renderId);
        // mob_of is the offset and mob_l the length: offset 10 and length 20 give bytes 10 through
        // 29, the same as copyOfRange(whole, 10, 30).
        HttpURLConnection connection = ReportRunClient.send("alice", "alice1", "?mob_op=downloadDB&platform=ANDROID&mob_ip=0&mob_of=10&mob_l=20&mob_ir=" + renderId, null);
        assertArrayEquals(Arrays.copyOfRange(whole, 10, 30), ReportRunClient.read(connection.getInputStream()));
        assertEquals("10", connection.getHeaderField("X-Mob-Offset"));
        // For a range the length header still gives the whole database, not the 20 bytes sent.
        assertEquals(Integer.toString(whole.length), connection.getHeaderField("X-Mob-DB-Length"));
    }

    @Test
    void compressedDatabaseInflatesToThePlainOne() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iRevenueReport", "ANDROID");
        byte[] plain = ReportRunClient.bytes("?mob_op=downloadDB&platform=ANDROID&mob_ip=0&mob_ir=" + renderId);
        byte[] compressed = ReportRunClient.bytes("?mob_op=downloadDB&platform=ANDROID&mob_ip=0&mob_z=true&mob_ir=" + renderId);
        // mob_z=true sends the database compressed in the form CompressionHelper.decompress reads
        // back.
        assertArrayEquals(plain, CompressionHelper.decompress(compressed));
    }

    @Test
    void renderOutsideTheUsersInboxIsRefused() throws Exception
    {
        int renderId = ReportRunClient.runToEnd("iRevenueReport", "ANDROID");
        // admin asks for this render and gets code 1165, the code these tests expect for a render
        // outside the user's inbox.
        HttpURLConnection connection = ReportRunClient.send("admin", "admin1", "?mob_op=downloadDB&platform=ANDROID&mob_ip=0&mob_ir=" + renderId, null);
        String reply = new String(ReportRunClient.read(connection.getInputStream()), StandardCharsets.UTF_8);
        assertTrue(reply.contains("<code>1165</code>"), reply);
    }
}
