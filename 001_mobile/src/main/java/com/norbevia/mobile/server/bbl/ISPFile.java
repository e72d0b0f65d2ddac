/*
 * Declares a file or folder handle offering queries, removal, folder creation, listing through a
 * visitor, moving, and opening for read, line read, write or append. Each open call takes an
 * ISPError.
 */
package com.norbevia.mobile.server.bbl;

public interface ISPFile
{
    boolean isFolder();

    boolean exists();

    long getFileSize();

    boolean removeFile();

    String getName();

    String getFilePath();

    ISPFile makeAbsoluteSPFile(String filename);

    ISPFile makeRelativeSPFile(String filename);

    boolean makeFolder();

    boolean removeFolder();

    boolean listFiles(ISPFileListVisitor visitor);

    ISPFileWriter openForWrite(ISPError err);

    ISPFileWriter openForWriteAppend(ISPError err);

    ISPFileReader openForRead(ISPError err);

    ISPFileLineReader openForReadByLine(ISPError err);

    Number modificationTime();

    void moveToLocation(ISPFile tmpFile);
}
