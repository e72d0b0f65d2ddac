package com.norbevia.mobile.standardedition;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The URLs that the server reads through its input stream factory: the BI server's over HTTP,
 * file URLs from disk.
 */
class InputStreamFactoryTest
{
    @Test
    void encodedQueryValuesStayEncoded() throws Exception
    {
        assertEquals("http://localhost:9300/p2pd/a%20b?q=R%26D&n=1%2B1",
                InputStreamFactory.prepareUrl(new URL("http://localhost:9300/p2pd/a%20b?q=R%26D&n=1%2B1")));
    }

    @Test
    void fileUrlIsReadFromDisk(@TempDir Path temp) throws Exception
    {
        Path file = Files.writeString(temp.resolve("page.html"), "<p>x</p>");
        InputStreamFactory factory = new InputStreamFactory(null, "http://localhost:9300/p2pd/servlet/dispatch", "http://localhost:9300/p2pd/servlet/dispatch");
        try (InputStream in = factory.create(file.toUri().toString(), null, null, null, null, null))
        {
            assertEquals("<p>x</p>", new String(in.readAllBytes(), "UTF-8"));
        }
    }
}
