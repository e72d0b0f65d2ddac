// Stand-in for the dispatcher SDK class com.norbevia.pogo.http.mime.MimeParseInputStream: one part of a MIME multipart stream (its headers, a blank line, then its body), ending at the next boundary.
package com.norbevia.pogo.http.mime;

import java.io.IOException;
import java.io.InputStream;

public class MimeParseInputStream extends InputStream
{
    private final MIMEPartParser parser;
    private boolean ended;

    MimeParseInputStream(MIMEPartParser parser)
    {
        this.parser = parser;
    }

    @Override
    public int read() throws IOException
    {
        if (ended) {
            return -1;
        }
        int b = parser.readPartByte();
        if (b == -1) {
            ended = true;
        }
        return b;
    }

    boolean isEnded()
    {
        return ended;
    }
}
