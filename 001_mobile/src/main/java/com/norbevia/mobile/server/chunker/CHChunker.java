package com.norbevia.mobile.server.chunker;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.Chunk;
import com.norbevia.mobile.database.IMobileDatabase;

/**
 * Base for chunkers bound to one database and one render id, both fixed at construction.
 */
public abstract class CHChunker {
	protected IMobileDatabase m_database;
	protected int m_renderID;

	public CHChunker( IMobileDatabase database, int renderID ) {
		m_database = database;
		m_renderID = renderID;
	}

	/**
	 * Return the number of chunks appropriate for this chunker type.
	 * @return the number of chunks appropriate for this chunker type.
	 * @throws CMException
	 */
	public abstract int getChunkCount() throws CMException;

	/**
	 * Return requested chunks starting with the given 0 based index.
	 * At most as many chunks as specified by the 'batchSize' parameter are returned.
	 * @param index Specifies the first chunk of the sequence requested.
	 * @param batchSize Specifies the maximum number of chunks to return.
	 * @return requested chunks
	 * @throws CMException
	 */
	public abstract Chunk[] getChunks( int index, int batchSize ) throws CMException;

	/**
	 * Create a new chunk.
	 */
	protected Chunk createChunk( byte chunkType, int chunkIndex, byte[] bytes ) {
		// Fields are set directly; the byte array is stored as given, not copied.
		Chunk chunk = new Chunk();
		chunk.chunkType = chunkType;
		chunk.index = chunkIndex;
		chunk.bytes = bytes;
		return chunk;
	}

}
