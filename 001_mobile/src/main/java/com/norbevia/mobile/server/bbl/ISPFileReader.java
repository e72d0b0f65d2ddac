/*
 * Declares reading bytes into a whole buffer or an offset-and-length slice, returning an int, plus
 * close.
 */
package com.norbevia.mobile.server.bbl;

import java.io.IOException;

public interface ISPFileReader
{
    public int read(byte[] buffer) throws IOException;

    public int readWithOffsetLength(byte[] buffer, int offset, int length) throws IOException;

    public void close();
}
