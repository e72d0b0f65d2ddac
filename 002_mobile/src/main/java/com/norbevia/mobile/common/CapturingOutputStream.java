package com.norbevia.mobile.common;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * Counts every byte written but keeps only the bytes in the window [offset, offset+length); length
 * -1 means there is no upper limit.
 */
public class CapturingOutputStream extends OutputStream
{
	private int count;			// idx of current byte - (all bytes passed into this stream - before culling)
	private int offset;			// idx of first byte to capture [0...n]
	private int length;			// length of capturable data (perhaps -1 if unlimited)

	private ByteArrayOutputStream baos;
  
	public CapturingOutputStream(int offset, int length)
	{
		baos = new ByteArrayOutputStream();
		count = 0;
		this.offset = offset;
		this.length = length;
	}

	@Override
   public void write(byte[] b)
	{
		write(b, 0, b.length);
	}
  
	@Override
   public void write(byte[] b, int bofs, int blen)
	{
		// bofs - offset within this buffer to start (0 .. n-1)
		// blen - the number of bytes from buffer to write (1 .. n)
		int wantToThrowAway = offset - count;
		if (wantToThrowAway > 0)
		{
			if (blen <= wantToThrowAway)
			{
				bofs += blen;
				count += blen;
				blen = 0;
				return;
			}
			else
			{
				bofs += wantToThrowAway;
				blen -= wantToThrowAway;
				count += wantToThrowAway;
			}
		}
		
		// Bytes past the capture window only advance count, so getTotalLength reports every byte
		// written.
		int wantToCapture = length==-1 ? blen : (offset+length)-count;
		if (wantToCapture > 0)
		{
			if (blen <= wantToCapture)
			{
				baos.write(b, bofs, blen);
				bofs += blen;
				count += blen;
				blen = 0;
				return;
			}
			else
			{
				baos.write(b, bofs, wantToCapture);
				bofs += wantToCapture;
				blen -= wantToCapture;
				count += wantToCapture;
			}
		}
		
		if (blen > 0)
			count += blen;
	}
   
	@Override
	public void write(int b)
	{
		if (count >= offset  &&  (length==-1 || count<offset+length))
			baos.write(b);
		count++;
	}

	public byte[] getCapturedBytes()
	{
		return baos.toByteArray();
	}

	public int getTotalLength()
	{
		return count;
	}
}
