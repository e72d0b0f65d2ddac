package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.ByteVector;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IntVector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements a memory based database of code, strings and blobs.
 * 
 * It allows to serialize and deserialize the db into any binary output stream.
 * 
 * 
 */
public final class ClientMemDatabase implements IVMWriter, IVMReader
{

    // compiler data - null once the compiler has finished.
    /** list of opcodes */
    private ByteVector opcode;

    /** opcode literal p1 value */
    private IntVector p1;

    /** opcode literal p2 value */
    private IntVector p2;

    /** list of string value */
    private Vector string_value;

    /** list of blob values */
    private Vector blob_value;

    // reader data - created by onWriterClose()
    private MemReader reader;


    private Hashtable m_blobCache     = null;
    
    private Hashtable m_tmpCache     = null;
    
    
	// IVMWriter
	public void onWriterClose() throws CMException
	{
	    // Snapshots every compiler list into plain arrays for the reader; the builder fields are
	    // then dropped, so any write after close fails with a NullPointerException until
	    // onWriterOpen runs again.
	    byte[] _opcode = opcode.toArrayAndFlush();
        int[] _p1 = p1.toArrayAndFlush();
        int[] _p2 = p2.toArrayAndFlush();
        String[] _string_value = new String[string_value.size()];
        for (int i = 0; i < string_value.size(); i++) {
            _string_value[i] = (String)string_value.elementAt(i);
        }
        byte[][] _blob_value = new byte[blob_value.size()][];
        for (int i = 0; i < blob_value.size(); i++) {
            _blob_value[i] = (byte[])blob_value.elementAt(i);
        }
        
        opcode = null;
        p1 = null;
        p2 = null;
        string_value = null;
        blob_value = null;
        // Before this point every reader method here throws a NullPointerException, because reader
        // is still null.
        reader = new MemReader( _opcode, _p1, _p2, _string_value, _blob_value);
	}

	// IVMWriter
	public int onWriterOpen() throws CMException
	{
        // Each open starts fresh lists, so data written before an earlier close is not carried
        // into the next page.
        opcode = new ByteVector();
        p1 = new IntVector();
        p2 = new IntVector();
        string_value = new Vector();
        blob_value = new Vector();
        
        return 0;
	}

	// IVMWriter
	public int onWriterWriteCode(int _opcode, int _p1, int _p2) throws CMException
	{
        opcode.add((byte)_opcode);
        p1.add(_p1);
        p2.add(_p2);
        // Returns the new code count, not the index: the first code written returns 1.
        return opcode.length();
	}

	// IVMWriter
	public int onWriterWriteString(String literal) throws CMException
	{
		string_value.addElement(literal);
		// Returned ids start at 1 (size after the add), so the first string is id 1.
		return string_value.size();
	}

	// IVMWriter
	public int onWriterWriteBlob(byte[] bytes, int format) throws CMException
	{
		// default blob compiler implementation - no original url supplied.
		return onWriterWriteBlob (bytes, null, format, -1, -1, -1, -1);
	}

	// IVMWriter
	public int onWriterWriteBlob(byte[] bytes, String location, int format, int height, int width, int objectIndex, int page) throws CMException
	{
		blob_value.addElement(bytes);
		// Same 1-based rule as strings; the location, size, index and page arguments are ignored
		// in this memory database.
		return blob_value.size();
	}

	/** Clears out the object data when disposed by the VM. */
	public void dispose()
	{
        // Leaves the blob and temp caches in place; only the code, string and blob data and the
        // reader are dropped.
        opcode = null;
        p1 = null;
        p2 = null;
        string_value = null;
        blob_value = null;
        reader = null;
	}

	// -------------------------------------------

	/** Checks for data equality vs another database. */
	public boolean equals(Object obj)
    {
        // Equality and hashing are delegated to the reader, so both throw a NullPointerException
        // before onWriterClose or after dispose.
        return reader.equals(obj);
    }

	/** Returns the hashcode of the underlying reader */
	public int hashCode()
    {
        return reader.hashCode();
    }

	/** {@link IVMReader#onReaderClose} */
	public void onReaderClose() throws CMException
	{
	    reader.onReaderClose();
	}
	
	/** {@link IVMReader#onReaderLoadBlob} */
	public byte[] onReaderLoadBlob(int blobID) throws CMException
	{
	    return reader.onReaderLoadBlob(blobID);
	}

	/** {@link IVMReader#onReaderLoadCode} */
	public boolean onReaderLoadCode(int address, CodeRecord code) throws CMException
	{
        return reader.onReaderLoadCode(address, code);
	}

	/** {@link IVMReader#onReaderLoadString} */
	public String  onReaderLoadString(int stringID) throws CMException
	{
	    return reader.onReaderLoadString(stringID);
	}

	/** {@link IVMReader#onReaderOpen} */
	public int     onReaderOpen() throws CMException
	{
	    return reader.onReaderOpen();
	}

	/** Pretty prints the database contents into a string */
	public String toString()
    {
        return reader.toString();
    }

	/** Writes the contents of the memory database into the supplied output stream. */
	public void serialize(OutputStream outputStream) throws IOException
    {
        reader.serialize(outputStream);
    }
	
	/** Creates a memory database directly from an input stream. */
	public static IVMReader fromInputStream(InputStream inputStream) throws CMException
	{
	    return MemReader.create(inputStream);
	}

	/** Creates a memory database using raw arrays of data. */
	public static IVMReader fromData(byte[] code_opcode, int[] code_p1, int[] code_p2, String[] string_value, byte[][] blob_value) throws CMException
	{
		return new MemReader(code_opcode, code_p1, code_p2, string_value, blob_value);
	}
	
	/**
	 * Not implemented; always returns -1.
	 */
	public int getSize()
	{
		return -1;
	}

    public Hashtable getBlobCache() {
        // Created lazily on first request and kept for the life of this object, so callers share
        // one table.
        if ( m_blobCache == null ) {
            m_blobCache = new Hashtable() ;
        }
        return m_blobCache ;
        
    }
    
    public Hashtable getTempCache() {
        if ( m_tmpCache == null ) {
            m_tmpCache = new Hashtable() ;
        }
        return m_tmpCache ;
    }

    public boolean isShinkImages() {
		return true;
	}

}
