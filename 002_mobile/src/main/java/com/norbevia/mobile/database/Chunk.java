package com.norbevia.mobile.database;

/**
 * A typed, indexed piece of data.
 */
public final class Chunk {
    /**
     * Defaults to 0, which equals Constants.CHUNK_TYPE_NULL.
     */
    public byte chunkType;

    public byte[] bytes;

    public int index;
}
