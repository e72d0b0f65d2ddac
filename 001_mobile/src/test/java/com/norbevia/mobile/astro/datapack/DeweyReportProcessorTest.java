/*
 * Writes a two-column data set through XMLReportOutputParser into a DeweyReportProcessor bound to
 * a temporary file. It then opens that file with the SQLite JDBC driver and reads the row back.
 * The Units value 5000000000 is above the int maximum of 2147483647, so getting the same number
 * back as a long shows that the xs:long column keeps its full size.
 */
package com.norbevia.mobile.astro.datapack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norbevia.mobile.server.runner.DeweyReportRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * J50: the data set of a data pack report goes into the SQLite table "dewpoint", numbers as numbers.
 */
class DeweyReportProcessorTest
{
    @Test
    void dataSetOfNumbersOnlyKeepsValuesBeyondIntRange() throws Exception
    {
        String dataSet = "<dataset><metadata><item name=\"Year\" type=\"xs:int\"/><item name=\"Units\" type=\"xs:long\"/></metadata>"
                + "<data><row><value>2024</value><value>5000000000</value></row></data></dataset>";
        // Loading the class runs its static setup, which has to happen before the processor is
        // used.
        Class.forName(DeweyReportRunner.class.getName()); // the data pack runner sets up the Astro logging
        Path file = Files.createTempFile("datapack", ".dpk");
        DeweyReportProcessor processor = new DeweyReportProcessor();
        processor.init(file.toFile(), List.of("Year", "Units"));
        try {
            new XMLReportOutputParser(processor).importReport(new ByteArrayInputStream(dataSet.getBytes(StandardCharsets.UTF_8)), "dewpoint");
        } finally {
            // The processor is closed before the file is opened over JDBC, also when the import
            // fails.
            processor.close();
        }
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + file);
             ResultSet rows = connection.createStatement().executeQuery("SELECT Year, Units FROM dewpoint")) {
            assertTrue(rows.next());
            assertEquals(2024, rows.getInt(1));
            assertEquals(5000000000L, rows.getLong(2));
        } finally {
            // The temporary file is deleted whether or not the checks pass.
            Files.delete(file);
        }
    }
}
