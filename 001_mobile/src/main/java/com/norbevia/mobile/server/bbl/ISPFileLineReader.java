/*
 * Declares reading a file one line at a time, plus close.
 */
package com.norbevia.mobile.server.bbl;

import java.io.IOException;

public interface ISPFileLineReader
{
    public String readLine() throws IOException;

    public void close();
}
