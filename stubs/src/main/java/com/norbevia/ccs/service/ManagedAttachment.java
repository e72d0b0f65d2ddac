// Stand-in for the BI server's report-data client library (CCS) managed attachment: a received output kept in a temporary file until deleted.
package com.norbevia.ccs.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ManagedAttachment {
    private final File file;

    ManagedAttachment(File file) {
        this.file = file;
    }

    /** A new stream over the attachment's content. */
    public InputStream getStream() throws IOException {
        return new FileInputStream(file);
    }

    /** Removes the attachment's file; its streams can no longer be opened. */
    public void delete() {
        file.delete();
    }
}
