/*
 * Holds integer codes that tell database kinds apart, byte codes for chunk types and a byte limit
 * for each blob record.
 */
package com.norbevia.mobile.database;

/**
 * Database type and blob chunk constants
 */
public class Constants {
    /**
     * The database codes run from 0 through 12 with no gaps. The wider hex spellings from 0x0008
     * on are ordinary int values, so codes compare by number only.
     */
    public static final int DATABASE_NULL = 0x00;

    public static final int DATABASE_MS_SQL_SERVER_2000 = 0x01;

    public static final int DATABASE_ORACLE = 0x02;

    public static final int DATABASE_DB2 = 0x03;

    public static final int DATABASE_ACCESS = 0x04;

    public static final int DATABASE_OTHER = 0x05;

    public static final int DATABASE_DERBY_EMBEDDED = 0x06;

    public static final int DATABASE_MS_SQL_SERVER_2005 = 0x07;

    public static final int DATABASE_DERBY_NETWORKED = 0x0008;

    public static final int DATABASE_MS_SQL_SERVER_2008 = 0x0009;

    public static final int DATABASE_INFORMIX = 0x000A;

    public static final int DATABASE_MS_SQL_SERVER_2012 = 0x000B;

    public static final int DATABASE_MS_SQL_SERVER_2014 = 0x000C;

    /**
     * The chunk type codes are bytes to match the byte chunkType field of Chunk.
     */
    public static final byte CHUNK_TYPE_NULL = 0;

    public static final byte CHUNK_TYPE_BLOB = 1;

    public static final int MAX_BLOB_RECORD_BYTES = 1024;
}
