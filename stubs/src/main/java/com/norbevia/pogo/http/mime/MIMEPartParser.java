// Stand-in for the dispatcher SDK class com.norbevia.pogo.http.mime.MIMEPartParser: splits a MIME multipart body into its parts, read one after the other as MimeParseInputStreams.
package com.norbevia.pogo.http.mime;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads the stream once, front to back: a part must be read (or is skipped) before the next one
 * is handed out. A delimiter is a line "--boundary" after CRLF or LF; "--boundary--" ends the
 * parts and what follows it is ignored, as is the preamble before the first delimiter.
 */
public class MIMEPartParser implements Iterator
{
    private final PushbackInputStream in;
    private final byte[] dashBoundary;
    private MimeParseInputStream current;
    private boolean partReady;
    private boolean finished;

    /**
     * @param in the multipart body, positioned before the preamble or the first delimiter
     * @param boundary the boundary parameter of the content type, without quotes
     */
    public MIMEPartParser(InputStream in, String boundary)
    {
        this.dashBoundary = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        this.in = new PushbackInputStream(new BufferedInputStream(in), dashBoundary.length + 2);
        try {
            // A delimiter at the very start has no line break before it; one is supplied so the
            // preamble, empty or not, ends like any part.
            this.in.unread('\n');
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The preamble is read as a part that nobody sees.
        current = new MimeParseInputStream(this);
    }

    /**
     * The boundary parameter of a multipart content type, e.g. abc from
     * multipart/related; type="text/xml"; boundary="abc"; null when there is none.
     */
    public static String getBoundaryFromContentType(String contentType)
    {
        if (contentType == null) {
            return null;
        }
        String[] params = contentType.split(";");
        for (int i = 1; i < params.length; i++) {
            String param = params[i].trim();
            int eq = param.indexOf('=');
            if (eq > 0 && param.substring(0, eq).trim().equalsIgnoreCase("boundary")) {
                String value = param.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    public boolean hasNext()
    {
        if (current != null) {
            try {
                // skips what is left of the part handed out last
                while (current.read() != -1) {
                }
            } catch (IOException e) {
                throw new IllegalStateException("Reading the MIME stream failed", e);
            }
            current = null;
        }
        return partReady && !finished;
    }

    public Object next()
    {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        partReady = false;
        current = new MimeParseInputStream(this);
        return current;
    }

    public void remove()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The next byte of the current part, or -1 at its closing delimiter or at the end of the
     * stream.
     */
    int readPartByte() throws IOException
    {
        if (finished) {
            return -1;
        }
        int b = in.read();
        if (b == -1) {
            finished = true;
            return -1;
        }
        if ((b == '\r' || b == '\n') && atDelimiter(b)) {
            return -1;
        }
        return b;
    }

    /**
     * After a CR or LF, checks whether "[LF]--boundary" follows; when it does, consumes the
     * delimiter line and notes whether a part follows or the parts are over. When it does not,
     * the bytes looked at are put back.
     */
    private boolean atDelimiter(int first) throws IOException
    {
        byte[] look = new byte[dashBoundary.length + 1];
        int n = 0;
        boolean match = true;
        if (first == '\r') {
            int b = in.read();
            if (b != -1) {
                look[n++] = (byte) b;
            }
            match = b == '\n';
        }
        for (int i = 0; match && i < dashBoundary.length; i++) {
            int b = in.read();
            if (b != -1) {
                look[n++] = (byte) b;
            }
            match = b == (dashBoundary[i] & 0xff);
        }
        if (!match) {
            in.unread(look, 0, n);
            return false;
        }
        int c1 = in.read();
        int c2 = in.read();
        if (c1 == '-' && c2 == '-') {
            finished = true;
            return true;
        }
        if (c2 != -1) {
            in.unread(c2);
        }
        if (c1 != -1) {
            in.unread(c1);
        }
        // the rest of the delimiter line (transport padding) up to and including its LF
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
        }
        if (b == -1) {
            finished = true;
        } else {
            partReady = true;
        }
        return true;
    }
}
