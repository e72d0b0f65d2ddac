/*
 * Holds a whole attachment body in memory, read to the end of the stream when it is built, and
 * hands out a new stream over it on each call, unzipping when the content encoding is exactly
 * "gzip".
 */
package com.norbevia.mobile.c8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

public class C8ByteArrayAttachment extends C8Attachment 
{
    private byte[] buffer;

    C8ByteArrayAttachment(InputStream in, String contentID, String encoding, String contentType) throws IOException
    {
        super(contentID, encoding, contentType);
        // Load adds each block to the inherited size field as it reads and returns the total,
        // which is then stored in size again.
        this.size = Load(in);
    }
    
    private boolean isContentCompressed() {
    	return (getContentEncoding() != null && getContentEncoding().equals("gzip"));
    }

    public InputStream getInputStream() throws IOException
    {
        // Each call wraps the same byte array in a new stream, so the attachment can be read any
        // number of times.
        if (buffer != null && isContentCompressed())
        	return new GZIPInputStream(new ByteArrayInputStream(buffer));
        else
        	return new ByteArrayInputStream(buffer);
    }

    /**
     * Copies the stream in blocks of up to 8192 bytes until read returns -1. For example, a
     * 20000-byte body can arrive as 8192, 8192 and 3616, giving a size of 20000.
     */
    private int Load(InputStream ins) throws IOException
    {    
        final int blocksize = 8192;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
        OutputStream out = outBytes;

        int read = 0;

        byte[] buf = new byte[blocksize];

        while (( read = ins.read(buf)) != -1)
        {
            out.write(buf, 0, read);
            size += read;
        }

        byte[] fileContents = outBytes.toByteArray();
        buffer = fileContents;

        return size;
    }
}
