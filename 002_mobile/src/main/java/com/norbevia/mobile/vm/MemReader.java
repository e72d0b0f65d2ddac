/*
 * Holds a compiled program entirely in memory as parallel arrays, with one opcode byte and two int
 * parameters per code address, plus string and blob tables indexed by ID. create parses a stream
 * in the layout that serialize writes. The reader callbacks then return records by address or ID.
 * Open, close and dispose do nothing, since all data is already loaded.
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MemReader implements IVMReader
    {
	/**
	 * Every stream starts with this int, followed by VERSION. create rejects any other value with
	 * error 2016, and serialize writes both.
	 */
	private static final int MAGIC = 0xDED0;
	private static final int VERSION = 1;

    /**
     * The three code arrays are parallel: index i of each holds the opcode, first parameter and
     * second parameter of the record at address i, so they must share one length.
     */
    private final byte[] code_opcode;
    private final int[] code_p1;
    private final int[] code_p2;
    private final String[] string_value;
    private final byte[][] blob_value;

    MemReader(byte[] code_opcode, int[] code_p1, int[] code_p2,
            String[] string_value, byte[][] blob_value)
        {
		this.code_opcode = code_opcode;
		this.code_p1 = code_p1;
		this.code_p2 = code_p2;
		this.string_value = string_value;
		this.blob_value = blob_value;
	    }

    /**
     * Parses magic and version, then three count-prefixed sections: code records as three ints
     * each, strings as an ID plus length-prefixed text, and blobs as ID, length and raw bytes.
     * Each ID must equal its position so the tables can be indexed directly. Any I/O failure is
     * rethrown as CMException 2016.
     */
    public static IVMReader create(InputStream inputStream) throws CMException
	    {
		try
		    {
		    PlatformIndependentReader in = new PlatformIndependentReader(inputStream);
		    int magic = in.readInt();
		    if (magic != MAGIC)
		    	throw new CMException(2016, "invalid demo file");
		    int version = in.readInt();
		    switch (version)
		        {
			case 1:
			    // read back code
			    int codeSize = in.readInt();
				if (codeSize < 0)
					throw new CMException(2016, "illegal code record count: " + codeSize);
			    byte[] code_opcode = new byte[codeSize];
			    int[] code_p1 = new int[codeSize];
			    int[] code_p2 = new int[codeSize];
			    for (int i = 0; i < codeSize; i++)
			        {
				    // The opcode travels as a full int, but only its low byte is kept. serialize
				    // widens the byte with sign extension, so opcode -16 is written as 0xFFFFFFF0
				    // and is truncated back to -16 here.
				    code_opcode[i] = (byte)in.readInt();
				    code_p1[i] = in.readInt();
				    code_p2[i] = in.readInt();
			        }

			    // read back strings
			    int stringSize = in.readInt();
				if (stringSize < 0)
					throw new CMException(2016, "illegal string record count: " + stringSize);
				String[] string_value = new String[stringSize];

				for (int i=0; i<stringSize; i++)
					{
				    int id = in.readInt();
				    string_value[i] = in.readString();
					// IDs must run 0, 1, 2 in order. A record out of place stops parsing rather
					// than being stored at its ID.
					if (id != i)
						throw new CMException(2016, "bad string order at string #" + i);
					}

			    // read back blobs
			    int blobSize = in.readInt();
				if (blobSize < 0)
					throw new CMException(2016, "illegal blob record count: " + blobSize);
				byte[][] blob_value = new byte[blobSize][];

				for (int i=0; i<blobSize; i++)
					{
				    int id = in.readInt();
				    int length = in.readInt();
					if (length < 0)
						throw new CMException(2016, "illegal blob length at blob #" + i + ": " + length);
				    // Negative lengths were rejected above. readBytes throws if the stream ends
				    // before length bytes arrive.
				    blob_value[i] = new byte[length];
				    in.readBytes(blob_value[i], 0, length);
					if (id != i)
						throw new CMException(2016, "bad blob order at string #" + i);
					}

			    // return reader
			    return new MemReader(code_opcode, code_p1, code_p2, string_value, blob_value);
		    default:
				throw new CMException(2016, "unsupported demo version: " + version);
		        }
		    }
		catch (IOException ex)
		    {
			throw new CMException(2016, ex);
		    }
	    }

	public void dispose()
	    {
	    }

	public void onReaderClose() throws CMException
	    {
	    }

    public byte[] onReaderLoadBlob(int blobID) throws CMException
        {
        try
            {
            // Out-of-range IDs, including negative ones, raise the index exception, which is
            // turned into CMException 1200.
            return blob_value[blobID];
            }
        catch (ArrayIndexOutOfBoundsException ignore)
            {
            throw new CMException(1200, "bad blob ID: " + blobID);
            }
        }

    /**
     * Fills the caller's record in place rather than allocating one. It returns false without
     * touching the record when the address lies outside the program.
     */
    public boolean onReaderLoadCode(final int address, final CodeRecord code) throws CMException
        {
	    if (address >= 0 && address < code_p1.length)
	        {
	        code.address = address;
	        code.opcode = code_opcode[address];
	        code.p1 = code_p1[address];
	        code.p2 = code_p2[address];
	        return true;
	        }
	    else
	        return false;
        }

    public String onReaderLoadString(int stringID) throws CMException
        {
	    // An unknown ID yields null rather than an error, unlike the blob lookup.
	    if (stringID >= 0 && stringID < string_value.length)
	        return string_value[stringID];
	    else
	        return null;
        }

	public int onReaderOpen() throws CMException
	    {
		return 0;
	    }

	/**
	 * Writes the same layout that create reads, with each ID equal to its array position, so the
	 * output passes create's order checks.
	 */
	public void serialize(OutputStream outputStream) throws IOException
	    {
		PlatformIndependentWriter out = new PlatformIndependentWriter(outputStream);
		out.write(MAGIC);
		out.write(VERSION);

		// write out code
	    out.write(code_opcode.length);
	    for (int i=0; i<code_opcode.length; i++)
	        {
		    out.write((int)code_opcode[i]);
		    out.write(code_p1[i]);
		    out.write(code_p2[i]);
	        }

	    // write out strings
	    out.write(string_value.length);
	    for (int i=0; i<string_value.length; i++)
	    	{
	    	out.write(i);
	    	out.write(string_value[i]);
		    }

	    // write out blobs
	    out.write(blob_value.length);
	    for (int i=0; i<blob_value.length; i++)
	        {
	    	out.write(i);
	    	// The length goes before the raw bytes because write(byte[]) adds no prefix of its
	    	// own, unlike the string writer.
	    	out.write(blob_value[i].length);
	    	out.write(blob_value[i]);
		    }
	    }
    }
