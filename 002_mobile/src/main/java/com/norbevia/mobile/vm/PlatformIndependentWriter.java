/*
 * Writes ints as four big-endian bytes and strings in Java's modified UTF-8 with a two-byte length
 * prefix, the layout PlatformIndependentReader reads back. Byte arrays pass through unchanged.
 */
package com.norbevia.mobile.vm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PlatformIndependentWriter 
{
	private final OutputStream _out;
	public PlatformIndependentWriter(OutputStream out) {
		this._out = out;
	}
	
	/**
	 * The top byte is shifted arithmetically, so the final & 0xff strips the sign bits: -16
	 * becomes FF FF FF F0.
	 */
	public void write(int i) throws IOException { 
        _out.write( (((i & ~0x00ffffff) >> 24) & 0xff) );
        _out.write( (((i & 0x00ff0000) >> 16) & 0xff) );
        _out.write( (((i & 0x0000ff00) >> 8) & 0xff) );
        _out.write( (((i & 0x000000ff)) & 0xff) );
	}
	
	public void write(String s) throws IOException {
	    byte[] b = convertToJavaModifiedUTF8(s);
	    _out.write(b);
	}
	
	public void write(byte[] b) throws IOException {
	    _out.write(b);
	}	
	
	/**
	 * Makes two passes over the chars. The first sums the encoded size and stops early once it
	 * passes 65535. The second writes that size as two bytes, followed by the encoding itself. For
	 * example, "Aé" sums to 3 and yields 00 03 41 C3 A9.
	 */
	public byte[] convertToJavaModifiedUTF8(String value) throws IOException {
		int len = value.length();
        int sum = 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(value.length()*2);
        for (int i = 0; i < len && sum <= 65535; i++)
            {
            char c = value.charAt(i);
            // U+0000 falls to the two-byte branch and is written as C0 80, so encoded strings
            // contain no zero byte.
            if (c >= 0x0001 && c <= 0x007F)    // one-byte encoding
                sum++;
            else if (c != 0x0000 && (c < 0x0080 || c > 0x07FF)) // three-byte encoding
                sum += 3;
            else                               // two-byte encoding
                sum += 2;
            }
        if (sum > 65535)
            throw new IOException("string too long");
        
        bytes.write((sum & 0xFF00) >> 8);
        bytes.write(sum & 0xFF);
        
        for (int i = 0; i < len; i++)
        {
            char c = value.charAt(i);
            if (c >= 0x0001 && c <= 0x007F)    // one-byte encoding
                bytes.write(c);
            else if (c != 0x0000 && (c < 0x0080 || c > 0x07FF)) // three-byte encoding
                {
                // Chars above 0x07FF take three bytes carrying 4, 6 and 6 bits. Each half of a
                // surrogate pair is encoded separately as three bytes.
                bytes.write(0xE0 | (0x0F & (c >> 12)));
                bytes.write(0x80 | (0x3F & (c >> 6)));
                bytes.write(0x80 | (0x3F & c));
                }
            else                               // two-byte encoding
                {
                bytes.write(0xC0 | (0x1F & (c >> 6)));
                bytes.write(0x80 | (0x3F & c));
                }
        }
        return bytes.toByteArray();
	}
	
}
