/*
 * Declares writing a whole buffer or an offset-and-count slice, with flush and close; write and
 * flush may throw IOException.
 */
package com.norbevia.mobile.server.bbl;

import java.io.IOException;

public interface ISPFileWriter
{
    public void write(byte[] buffer) throws IOException;

    public void writeWithOffsetCount(byte[] buffer, int offset, int count) throws IOException;

    public void close();

    public void flush() throws IOException;
}
