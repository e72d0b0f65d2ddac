/*
 * Defines the chunker for blob rows, reusing the database and render ID held by CHChunker.
 * getChunkCount reports zero, and getChunks always ends by logging at level 3 and throwing
 * CMException 1116, so no chunks are returned.
 */
package com.norbevia.mobile.server.chunker;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.database.Chunk;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IResultSetAccumulator;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.sql.ResultSet;
import java.util.Vector;

public class CHBlobChunker extends CHChunker {
	private static Class CLASS = CHBlobChunker.class;

	public CHBlobChunker( IMobileDatabase database, int renderID ) {
		super( database, renderID );
	}

	// Blob chunks are not counted; always reports zero.
	public int getChunkCount() throws CMException {
		final int recordCount = 0;
		return recordCount;
	}

	public Chunk[] getChunks( final int start, int max ) throws CMException {
		// One-element array so the anonymous accumulator can increment a captured final variable.
		final int[] recordCount = { 0 };
		final Vector chunks = new Vector();
		new IResultSetAccumulator() {
			public IResultSetAccumulator.Action accumulate( ResultSet rs ) throws Exception {
				recordCount[ 0 ]++;
				if( chunks.size() >= start ) {
					int blobID = rs.getInt( 1 );
					int sequence = rs.getInt( 2 );
					byte[] blob = m_database.getBlobBytes( rs, 3 );

					// Header is three 4-byte ints (ID, sequence, length) ahead of the data, so a
					// 5-byte blob gives a 17-byte chunk.
					ByteArrayOutputStream bytes = new ByteArrayOutputStream( 12 + blob.length );
					DataOutputStream bytesOut = new DataOutputStream( bytes );
					bytesOut.writeInt( blobID );
					bytesOut.writeInt( sequence );
					bytesOut.writeInt( blob.length );
					bytesOut.write( blob );

					// The index is the running row count, counted from 1.
					Chunk chunk = createChunk( (byte) 1, recordCount[ 0 ], bytes.toByteArray() );
					chunks.add( chunk );
				}
				return CONTINUE;
			}
		};

		String details = "failed to build blob chunks - action no longer supported";
		VM.log( CLASS, 3, details );
		throw new CMException( 1116, details );
	}
}
