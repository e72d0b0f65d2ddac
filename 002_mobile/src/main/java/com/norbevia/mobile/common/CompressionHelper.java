/*
 * Compresses and decompresses byte arrays and wraps streams for either direction. compress writes
 * through a ZOutputStream into memory, while decompress reads with the JDK's InflaterInputStream,
 * which expects zlib-wrapped data by default, so compress output must be in that format;
 * IOExceptions become unchecked RuntimeExceptions.
 */
package com.norbevia.mobile.common;

import com.norbevia.mobile.jzlib.ZInputStream;
import com.norbevia.mobile.jzlib.ZOutputStream;
import com.norbevia.mobile.standardedition.InputStreamFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CompressionHelper
{

	public static OutputStream getCompressionStream(OutputStream wrappedStream) 
	{
		return new ZOutputStream( wrappedStream, 9 );
	}

	public static byte[] compress(byte[] input) 
	{
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStream outStream = getCompressionStream(baos);
			outStream.write(input);
			outStream.flush();
			// Closing lets the compression stream finish its output before baos is read.
			outStream.close();
			byte[] compressedBytes = baos.toByteArray();
			baos.close();
			return compressedBytes;
		}
		catch (IOException io)
		{
			throw new RuntimeException(io.getMessage(), io);
		}
	}

	public static byte[] decompress(byte[] input)
	{
		try
		{
			ByteArrayInputStream byteStream = new ByteArrayInputStream(input);
			java.util.zip.InflaterInputStream inStream = new java.util.zip.InflaterInputStream(byteStream);
			return InputStreamFactory.slurpStream(inStream);
		}
		catch (IOException io)
		{
			throw new RuntimeException(io.getMessage(), io);
		}
	}
	
	public static InputStream getDecompressionStream(InputStream wrappedStream) 
	{
		return new ZInputStream(wrappedStream);
	}
}
