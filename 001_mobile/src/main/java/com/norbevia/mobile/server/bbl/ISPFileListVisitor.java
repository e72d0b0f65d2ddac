/*
 * Callback for ISPFile.listFiles, taking one ISPFile and returning a boolean.
 */
package com.norbevia.mobile.server.bbl;

public interface ISPFileListVisitor
{
    public boolean visitFile(ISPFile file);
}
