package com.norbevia.mobile.jzlib;

import java.io.InputStream;
import java.util.zip.InflaterInputStream;

/**
 * Inflates a zlib stream (with its header and Adler-32 trailer) while it is read. Unlike jzlib,
 * truncated input ends in an EOFException.
 */
public class ZInputStream extends InflaterInputStream {

    public ZInputStream(InputStream in) {
        // Uses a default Inflater, which expects the zlib header rather than raw deflate data.
        super(in);
    }
}
