/*
 * Reads and writes 32-bit ints as four big-endian bytes at an offset in a byte array.
 */
package com.norbevia.mobile.common;

public class CMBitHelper {

	
	public static int readInt(byte[] data, int offset)
	{
		// Each mask strips its byte's sign extension, so bytes 0x00 0x00 0x01 0xFF read as 511,
		// not -1.
		return (((int)data[offset] << 24) & 0xFF000000) | 
			(((int)data[offset + 1] << 16) & 0x00FF0000) | 
			(((int)data[offset + 2] << 8) & 0x0000FF00) |
			(((int)data[offset + 3]) & 0x000000FF);
	}
	
	public static void writeInt(int i, byte[] data, int offset)
	{
		data[offset] = (byte)((i >> 24) & 0xFF);
		data[offset + 1] = (byte)((i >> 16) & 0xFF);
		data[offset + 2] = (byte)((i >> 8) & 0xFF);
		data[offset + 3] = (byte)(i & 0xFF);
	}
	
}
