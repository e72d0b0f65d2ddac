/*
 * Runs reports from the data pack folder through the compile operation as the non-administrator
 * user and inspects the render over HTTP. get demands status 200 and returns the raw bytes, text
 * decodes them as UTF-8, and run pulls the render id out of the reply. The success test downloads
 * the render's database.dpk to a temporary file, opens it with the SQLite JDBC driver and reads
 * the dewpoint table. The failure test expects status 99 and an error page in place of the report.
 */
package com.norbevia.mobile.server.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * J50: a report under the data pack folder ("Data Packs") runs as a data pack: its data set goes
 * into an SQLite database stored with the render as dewpoint/database.dpk, beside the files of the
 * template folder that the report's dewpoint text item names.
 */
class DeweyReportRunnerTest
{
    private static byte[] get(String query) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(TestServer.start() + query).openConnection();
        connection.setRequestProperty("Authorization", TestServer.basic("alice", "alice1"));
        // The query is the assertion message, so a failing status names the request that got it.
        assertEquals(200, connection.getResponseCode(), query);
        return connection.getInputStream().readAllBytes();
    }

    private static String text(String query) throws Exception
    {
        return new String(get(query), StandardCharsets.UTF_8);
    }

    /** Runs the report and returns its render id once the render has ended. */
    private static String run(String storeID) throws Exception
    {
        String reply = text("?mob_op=compileReport&mob_res=" + storeID + "&platform=ANDROID&mob_waitfor=30");
        Matcher renderID = Pattern.compile("<renderID>(\\d+)</renderID>").matcher(reply);
        assertTrue(renderID.find(), reply);
        return renderID.group(1);
    }

    @Test
    void dataPackRenderHoldsTheDataSetAsSQLiteDatabaseAndTheTemplateFiles() throws Exception
    {
        String render = run("iStoreLocator");
        // Status 2 is expected for the data pack render, against 99 for the misplaced pack below.
        assertTrue(text("?mob_op=renderStatus&mob_ir=" + render).contains("<renderStatus>2</renderStatus>"));

        // The bytes go to a file because the SQLite JDBC URL opens a database by path; finally
        // deletes the file even when the query fails.
        Path database = Files.createTempFile("datapack", ".dpk");
        Files.write(database, get("/renders/" + render + "/report/dewpoint/database.dpk"));
        List<String> stores = new ArrayList<String>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database);
             ResultSet rows = connection.createStatement().executeQuery("SELECT Store, City, Revenue FROM dewpoint ORDER BY Revenue")) {
            while (rows.next()) {
                stores.add(rows.getString(1) + " " + rows.getString(2) + " " + rows.getDouble(3));
            }
        } finally {
            Files.delete(database);
        }
        assertEquals(List.of("Harbour Shelbyville 980.0", "Downtown Springfield 1200.5", "Airport Springfield 1530.25"), stores);

        // index.html is read from the same render's report folder, showing the template files were
        // stored along with the database.
        assertTrue(text("/renders/" + render + "/report/index.html").contains("<title>Store Locator</title>"));
    }

    @Test
    void dewpointFolderOutsideTheTemplatesGivesAnErrorRender() throws Exception
    {
        String render = run("iMisplacedPack");

        assertTrue(text("?mob_op=renderStatus&mob_ir=" + render).contains("<renderStatus>99</renderStatus>"));
        // The error render's p1i.html page must carry the general failure message and the dewpoint
        // exception with code 666.
        String errorPage = text("/renders/" + render + "/report/p1i.html");
        assertTrue(errorPage.contains("The report could not be run.") && errorPage.contains("dewpoint exception (code 666)"), errorPage);
    }
}
