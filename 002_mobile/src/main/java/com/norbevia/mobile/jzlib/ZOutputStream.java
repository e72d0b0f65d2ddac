package com.norbevia.mobile.jzlib;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Deflates what is written into a zlib stream (with header and Adler-32 trailer) at the given
 * level, 0 to 9. flush() only flushes the stream below; close() writes the rest and the trailer,
 * then closes it.
 */
public class ZOutputStream extends DeflaterOutputStream {

    public ZOutputStream(OutputStream out, int level) {
        // The Deflater is not in nowrap mode, so the output carries the zlib header and trailer.
        super(out, new Deflater(level));
    }

    public void close() throws IOException {
        try {
            // Ended in finally, so the deflater's native memory is freed even when finishing or
            // closing fails.
            super.close();
        } finally {
            // A deflater passed in is not ended by DeflaterOutputStream itself.
            def.end();
        }
    }
}
