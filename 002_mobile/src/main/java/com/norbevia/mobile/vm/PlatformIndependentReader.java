/*
 * Reads the big-endian ints, bytes, length-prefixed strings and raw byte runs that
 * PlatformIndependentWriter produces. It reads directly from the wrapped stream, with no buffering
 * of its own.
 */
package com.norbevia.mobile.vm;

import java.io.IOException;
import java.io.InputStream;

public class PlatformIndependentReader 
	{
    private final InputStream _in;
    
    public PlatformIndependentReader(InputStream in)
        {
	    _in = in;
        }
    
    /**
     * Assembles four bytes, most significant first: the bytes 00 00 DE D0 give 0xDED0.
     */
    public int readInt() throws IOException
        {
		int i = 0;
	    i |= (((_in.read() & 0xFF)) & 0xFF);
	    i <<= 8;
	    i |= (((_in.read() & 0xFF)) & 0xFF);
	    i <<= 8;
	    i |= (((_in.read() & 0xFF)) & 0xFF);
	    i <<= 8;
	    i |= (((_in.read() & 0xFF)) & 0xFF);
	    return i;
        }

    public byte readByte() throws IOException
        {
	    return (byte)(((_in.read() & 0xFF)) & 0xFF);
        }
    public int available() throws IOException {
    	return _in.available();
    }
    
    /**
     * The two-byte prefix limits a string to 65535 encoded bytes. A prefix of 00 03 reads three
     * more bytes and decodes them as UTF-8.
     */
    public String readString() throws IOException
        {        
        // read length, first byte is MSB, second is LSB
        int len = _in.read() & 0xff;
        len <<= 8;
        len |= _in.read() & 0xff;
        byte[] buf = new byte[len];
        readBytes(buf, 0, len);
        
        // create final string
        String s = new String(buf, "UTF-8");
        s.intern();
        return s;
        }

    /**
     * Loops because a single read may return fewer bytes than requested. A read returning zero or
     * end of stream stops the loop, and any shortfall becomes an IOException.
     */
    public void readBytes(byte[] b, final int offset, final int length) throws IOException
        {
        int pos = 0;
        int r;
        while (pos < length)
            {
            r = _in.read(b, offset + pos, length - pos);
            if (r < 1)
                break;
            else
                pos += r;
            }
        if (pos < length)
            throw new IOException("premature end of stream");
        }
	}
