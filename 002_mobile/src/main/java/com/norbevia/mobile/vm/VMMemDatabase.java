/*
 * Keeps a VM program in memory as three Vectors of code, string and blob records. It is filled
 * either through the IVMWriter calls or by copying another IVMReader in fromReader, and read back
 * through the IVMReader calls. serialize writes the three tables as counted sections after a magic
 * number and version, and fromInputStream parses that layout back, so a whole database can travel
 * as a single blob and be unpacked by fromReader. While writing, the size counter and the saved
 * positions of two code records are shared state that later blob writes and setPageCount patch in
 * place.
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMVectorHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

// ------------------------------------------------------------------------

public class VMMemDatabase implements IVMReader, IVMWriter
{
 private static Class CLASS = VMMemDatabase.class;
 /**
  * Must match between serialize and fromInputStream; a stream starting with any other int is
  * rejected with a CMException.
  */
 private static final int MAGIC = 57040;
 /**
  * The only layout fromInputStream accepts; any other version value raises a CMException.
  */
 private static final int VERSION = 0x01;
 
 private Vector codeRecords;
 private Vector stringRecords;
 private Vector blobRecords;

 /**
  * Running size returned by getSize: 3 per code record, plus one plus the length for each string
  * or blob; onWriterOpen resets it to zero.
  */
 private int m_reportSize;
 /**
  * Index of the last written code record with opcode 4 and p1 18; setSmallThumbnail writes a blob
  * ID into that record's p2.
  */
 private int m_smallThumbnailIndex;
	/**
	 * Index of the last written code record with opcode 4 and p1 19; setDashboard writes a blob ID
	 * into that record's p2.
	 */
	private int m_dashboardIndex;
 /**
  * Both caches are created on first request and then kept for the life of this object;
  * onWriterOpen does not clear them.
  */
 private Hashtable m_blobCache = null;
	private Hashtable m_tmpCache = null;
 
 /**
  * creates an empty, gen/run/save -able database
  */
 public VMMemDatabase()
	{
		super();
		codeRecords = new Vector();
		stringRecords = new Vector();
		blobRecords = new Vector();
	}
 
 /**
  * creates a contiguous, run-only database
  */
 public static VMMemDatabase fromReader(IVMReader reader) throws CMException
	{
		VMMemDatabase db = new VMMemDatabase();
		
		// Code is copied one record per address, starting at the address the reader's open call
		// returns. Copying stops when the reader reports no record, or once a record with opcode 0
		// has been appended; that terminating record stays in the table.
		for (int address = reader.onReaderOpen();
				 address >= 0;
				 address += 1)
			{
				IVMReader.CodeRecord code = new IVMReader.CodeRecord();
				if (!reader.onReaderLoadCode(address, code))
					break;
				
				CMVectorHelper.growBeforeAppend(db.codeRecords);
				db.codeRecords.addElement(code);
				if (code.opcode == 0)
					break;
			}
		
		// Strings are fetched by ascending ID from 0, and the first null or CMException marks the
		// end, so the reader's IDs must have no gaps. A VMMemDatabase source ends this loop by
		// throwing for the ID one past its last string.
		for (int stringID = 0; ; stringID += 1)
			{
				IVMReader.StringRecord rec = new IVMReader.StringRecord();
				rec.id = stringID;
				try {
					rec.string = reader.onReaderLoadString(stringID);
					if (rec.string == null)
						break;
				} catch (CMException cme) {
					break;
				}

				if (rec.id != db.stringRecords.size())
					throw new CMException(1207, "bad string order at string #" + rec.id);	//$NON-NLS-1$
				CMVectorHelper.growBeforeAppend(db.stringRecords);
				db.stringRecords.addElement(rec);
			}

		// Blobs end the same way as strings: at the first null or CMException for the next ID.
		for (int blobID = 0; ; blobID += 1)
			{
				IVMReader.BlobRecord rec = new IVMReader.BlobRecord();
				rec.id = blobID;
				try {
					rec.blob = reader.onReaderLoadBlob(blobID);
					if (rec.blob == null)
						break;
				} catch (CMException cme) {
					break;
				}

				if (rec.id != db.blobRecords.size())
					throw new CMException(1207, "bad blob order at blob #" + rec.id);	//$NON-NLS-1$
				CMVectorHelper.growBeforeAppend(db.blobRecords);
				db.blobRecords.addElement(rec);
			}

		reader.onReaderClose();

		
		// Example: a reader that yields no code and one blob produced by serialize is replaced by
		// the database parsed from that blob, and the records collected so far are dropped.
		if (db.numCodeRecords() == 0 && db.numBlobRecords() == 1)
			{
				// a single blob without code holds a serialized database
				
				byte[] blobArray = db.getBlob(0);
				ByteArrayInputStream bais = new ByteArrayInputStream(blobArray);
				db = fromInputStream(bais);
			}
		
	VM.log(CLASS,1, "loaded: code records="+Integer.toString(db.codeRecords.size())+ //$NON-NLS-1$
	", string records="+Integer.toString(db.stringRecords.size())+", blob records="+Integer.toString(db.blobRecords.size())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		return db;
	}
 
 /**
  * creates a contiguous, run-only database from an InputStream
  */
public static VMMemDatabase fromInputStream(InputStream inputStream) throws CMException {
	VMMemDatabase db;
	try {
		// Parses the exact layout serialize writes, where each section is a count followed by that
		// many records. A negative count or blob size aborts with a CMException before any record
		// is read for it.
		PlatformIndependentReader in = new PlatformIndependentReader(inputStream);
		db = new VMMemDatabase();
		int n;
		//
		n = in.readInt();
		if (n != MAGIC)
			throw new CMException(1207, "invalid demo file");	//$NON-NLS-1$
		//
		n = in.readInt();
		switch (n)
		{
			case VERSION:
				//
				n = in.readInt();
				if (n < 0)
					throw new CMException(1207, "illegal code record count: " + n);	//$NON-NLS-1$
				for (int i = 0; i < n; i++)
				{
					IVMReader.CodeRecord rec = new IVMReader.CodeRecord();
					// Addresses are not stored in the stream, so each code record gets its
					// position as its address.
					rec.address = i;
					rec.opcode = in.readInt();
					rec.p1 = in.readInt();
					rec.p2 = in.readInt();
					db.codeRecords.addElement(rec);
				}
				//
				n = in.readInt();
				if (n < 0)
					throw new CMException(1207, "illegal string record count: " + n);	//$NON-NLS-1$
				for (int i = 0; i < n; i++)
				{
					IVMReader.StringRecord rec = new IVMReader.StringRecord();
					rec.id = in.readInt();
					rec.string = in.readString();
					// The stored ID must equal the position, which lets the index lookup in
					// onReaderLoadString succeed on the first try.
					if (rec.id != i)
						throw new CMException(1207, "bad string order at string #" + i);	//$NON-NLS-1$
					db.stringRecords.addElement(rec);
				}
				//
				n = in.readInt();
				if (n < 0)
					throw new CMException(1207, "illegal blob record count: " + n);	//$NON-NLS-1$
				for (int i = 0; i < n; i++)
				{
					IVMReader.BlobRecord rec = new IVMReader.BlobRecord();
					rec.id = in.readInt();
					int cb = in.readInt();
					if (cb < 0)
						throw new CMException(1207, "illegal blob size: " + cb);	//$NON-NLS-1$
					rec.blob = readBlob(in, cb);
					if (rec.id != i)
						throw new CMException(1207, "bad blob order at string #" + i);	//$NON-NLS-1$
					db.blobRecords.addElement(rec);
				}
	VM.log(CLASS,1, "loaded: code records="+Integer.toString(db.codeRecords.size())+ //$NON-NLS-1$
					", string records="+Integer.toString(db.stringRecords.size())+", blob records="+Integer.toString(db.blobRecords.size())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				break;
			default:
				throw new CMException(1207, "unsupported demo version: " + n);	//$NON-NLS-1$
		}
	} catch (IOException ex) {
		// An I/O failure is logged and rethrown as a CMException with code 1207, the same code
		// used for format errors.
		VM.log(CLASS,3, ex);
		throw new CMException(1207, ex);
	}
	return db;
}

/**
 * Reads cb bytes through a buffer of at most 8192 bytes, so the output grows only as data is
 * actually read instead of allocating the declared size up front. Example: cb = 20000 reads 8192,
 * 8192 and 3616 bytes; cb = 0 skips the loop and returns an empty array.
 */
private static byte[] readBlob(PlatformIndependentReader in, int cb) throws IOException {
	byte[] chunk = new byte[Math.min(cb, 8192)];
	ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunk.length);
	int remaining = cb;
	while (remaining > 0) {
		int len = Math.min(remaining, chunk.length);
		in.readBytes(chunk, 0, len);
		buffer.write(chunk, 0, len);
		remaining -= len;
	}
	return buffer.toByteArray();
}
 
 /** 
  * dumps the entire memory database to some output stream
  * IVMSerialize
  */
 @Override
 public void serialize(OutputStream outputStream) throws IOException
 {
// Writes the inverse of fromInputStream: magic and version, then the code count with opcode/p1/p2
// triples and no addresses, then the string count with id/string pairs, then the blob count with
// id, length and bytes for each blob.
PlatformIndependentWriter out = new PlatformIndependentWriter(outputStream);
   //
   out.write(MAGIC);
   out.write(VERSION);
   //
   out.write(codeRecords.size());
   for (int i = 0; i < codeRecords.size(); i++)
		{
			IVMReader.CodeRecord rec = (IVMReader.CodeRecord)codeRecords.elementAt(i);
			out.write(rec.opcode);
			out.write(rec.p1);
			out.write(rec.p2);
		}
   //
   out.write(stringRecords.size());
   for (int i = 0; i < stringRecords.size(); i++)
		{
			IVMReader.StringRecord rec = (IVMReader.StringRecord)stringRecords.elementAt(i);
			out.write(rec.id);
			out.write(rec.string);
		}
   //
   out.write(blobRecords.size());
	 for (int i = 0; i < blobRecords.size(); i++)
		{
			IVMReader.BlobRecord rec = (IVMReader.BlobRecord)blobRecords.elementAt(i);
			out.write(rec.id);
			//
			out.write(rec.blob.length);
			out.write(rec.blob);
		}
 }
 // ------------------------------------------------------------------------

 public int numCodeRecords() {
		return codeRecords.size();
	}

public int numStringRecords() {
		return stringRecords.size();
	}

 public int numBlobRecords() {
		return blobRecords.size();
	}

 public byte[] getBlob(int index)
	{
		// A bad index throws ArrayIndexOutOfBoundsException from the Vector rather than returning
		// null.
		IVMReader.BlobRecord br = (IVMReader.BlobRecord)blobRecords.elementAt(index);
		if (br != null)
			return br.blob;
		else
			return null;
	}
 
 // ------------------------------------------------------------------------
 // IVMReader

 @Override
 public int onReaderOpen() throws CMException
	{
		// Code always starts at address 0, which is where fromReader begins copying.
		return 0;
	}

 @Override
 public void onReaderClose() throws CMException
	{
	}

 @Override
 public boolean onReaderLoadCode(
	 int address,
	 IVMReader.CodeRecord code) throws CMException
	{
		// Returning false past the end is what stops fromReader's code loop when this database is
		// the source.
		if (address < 0 || address >= codeRecords.size())
			return false;

		IVMReader.CodeRecord load = (IVMReader.CodeRecord)codeRecords.elementAt(address);
		// Fills the caller-supplied record from the stored one instead of handing out the stored
		// object.
		code.copy(load);

		return true;
	}

 @Override
 public String onReaderLoadString(int stringID) throws CMException
	{
		// -- first time try to index it for speed
		if (stringID >= 0 && stringID < stringRecords.size())
			{
				IVMReader.StringRecord rec = (IVMReader.StringRecord)stringRecords.elementAt(stringID);
				if (rec.id == stringID)
					return rec.string;
			}

		// -- ok, second pass looks everywhere
		for (int i = 0; i < stringRecords.size(); i++)
			{
				IVMReader.StringRecord rec = (IVMReader.StringRecord)stringRecords.elementAt(i);
				if (rec.id == stringID)
					return rec.string;
			}

		// An ID found neither by position nor by scan throws here; fromReader treats this
		// exception as the end of the strings.
		throw new CMException(1200,"bad string ID: " + stringID);	//$NON-NLS-1$
	}

 @Override
 public byte[] onReaderLoadBlob(int blobID) throws CMException
	{
		try {
			// -- first time try to index it for speed
			if (blobID >= 0 && blobID < blobRecords.size())
				{
					IVMReader.BlobRecord rec = (IVMReader.BlobRecord)blobRecords.elementAt(blobID);
					if (rec.id == blobID)
						return rec.blob;
				}

			// -- ok, second pass looks everywhere
			for (int i = 0; i < blobRecords.size(); i++)
				{
					IVMReader.BlobRecord rec = (IVMReader.BlobRecord)blobRecords.elementAt(i);
					if (rec.id == blobID)
						return rec.blob;
				}
		} catch (ArrayIndexOutOfBoundsException x) {
			// a missing blob is reported by the exception below
		}
		throw new CMException(1200,"bad blob ID: " + blobID);	//$NON-NLS-1$
	}
 
 // ------------------------------------------------------------------------
 // IVMWriter
 
 @Override
 public int onWriterOpen() throws CMException
	{
		// Starts a fresh write by replacing the three tables and zeroing the size; the saved patch
		// indices and the caches keep their old values.
		codeRecords = new Vector();
		stringRecords = new Vector();
		blobRecords = new Vector();
		m_reportSize = 0;
		return 0;
		}

 @Override
 public void onWriterClose() throws CMException
	{
	}
 
 public int onWriterGetCodeAddress()
	{
		return codeRecords.size();
	}

	@Override
	public int onWriterWriteCode(int opcode, int p1, int p2)
		throws CMException
	{
		IVMReader.CodeRecord codeRecord = new IVMReader.CodeRecord();

		// The address is the index the record lands at, so code addresses run 0, 1, 2 with no
		// gaps.
		codeRecord.address = codeRecords.size();								
		codeRecord.opcode = opcode;
		codeRecord.p1 = p1;
		codeRecord.p2 = p2;
		CMVectorHelper.growBeforeAppend(codeRecords);
		codeRecords.addElement(codeRecord);
		
		// remember where the thumbnail and dashboard calls are so their blob ids can be patched later
		if (opcode == 4)
		{
			if (p1 == 18)
			{
				// The matching code record must be written before its blob, because
				// onWriterWriteBlob patches whatever index is stored here at that moment.
				m_smallThumbnailIndex = codeRecords.size()-1;
			}
			else if (p1 == 19)
			{
				m_dashboardIndex = codeRecords.size()-1;
			}
		}
				
		// add up the size for the code record
		m_reportSize += 3;

		// Returns the count after appending, which is one past the new record's address: the first
		// write returns 1.
		return codeRecords.size();
	}

	/**
	 * @pre string not null
	 */
 @Override
 public int onWriterWriteString(String literal)
		throws CMException
	{
		IVMReader.StringRecord stringRecord = new IVMReader.StringRecord();

		// String IDs are their positions, matching the index lookup in onReaderLoadString; writing
		// "abc" adds 4 to the size counter.
		stringRecord.id = stringRecords.size();										
		stringRecord.string = literal;												
		CMVectorHelper.growBeforeAppend(stringRecords);
		stringRecords.addElement(stringRecord);
		
		m_reportSize ++;
		m_reportSize += literal.length();
		
		return stringRecord.id;
	}

 /**
  * @pre blob not null
  */
 @Override
 public int onWriterWriteBlob(byte[] bytes, int format)
	 throws CMException
	{
		// Passes null or -1 for every layout argument; only the format still decides whether a
		// code record gets patched.
		int blobID = onWriterWriteBlob(bytes, null, format, -1,-1,-1,-1);
		return blobID;
	}

	@Override
	public int onWriterWriteBlob(
	 byte[] bytes,
	 String location,
	 int format,
	 int height,
	 int width,
	 int objectIndex,
	 int page)
		throws CMException
	{
		IVMReader.BlobRecord blobRecord = new IVMReader.BlobRecord();

		blobRecord.id = blobRecords.size();								// 00, 01, 02, ...
		blobRecord.blob = bytes;												//
		CMVectorHelper.growBeforeAppend(blobRecords);
		blobRecords.addElement(blobRecord);

		m_reportSize ++;
		m_reportSize += bytes.length; 
		
		// Example: a blob written as ID 2 with format 6 sets p2 of the saved opcode-4/p1-18 code
		// record to 2.
		if (format == 6)
		{
			setSmallThumbnail(blobRecord.id);
		}
		else if (format == 14)
		{
			setDashboard(blobRecord.id);
		}
		
		return blobRecord.id;
	}

	@Override
	public int getSize()
	{
		// Example: one code record, the string "abc" and a 10-byte blob give 3 + 4 + 11 = 18.
		return m_reportSize;
	}
	
	/**
	 * sets the thumbnail index in the run-time contents
	 * 
	 * @param blobID
	 */
	private void setSmallThumbnail(int blobID)
	{
		// The record is changed in place; setElementAt stores the same object back at the same
		// index.
		CodeRecord record = (CodeRecord)codeRecords.elementAt(m_smallThumbnailIndex);
		record.p2 = blobID;
		codeRecords.setElementAt(record, m_smallThumbnailIndex);
	}
	
	private void setDashboard(int dashboard)
	{
		CodeRecord record = (CodeRecord)codeRecords.elementAt(m_dashboardIndex);
		record.p2 = dashboard;
		codeRecords.setElementAt(record, m_dashboardIndex);
	}
	
	/**
	 * sets the report size in pages
	 */
	public void setPageCount(int pageCount)
	{
		// Only the first code record with opcode 4 and p1 4 is changed; if none exists, the call
		// does nothing.
		for (int i = 0, n = codeRecords.size(); i < n; i++)
		{
			CodeRecord record = (CodeRecord) codeRecords.elementAt(i);
			if (record.opcode == 4 && record.p1 == 4)
			{
				record.p2 = pageCount;
				codeRecords.setElementAt(record, i);
				break;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.vm.IVMWriter#getBlobCache()
	 */
	@Override
	public Hashtable getBlobCache()
	{
		// Created lazily, so a database that never asks for the cache allocates none; later calls
		// return the same table.
		if (m_blobCache == null)
		{
			m_blobCache = new Hashtable();	
		}
		return m_blobCache;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.vm.IVMWriter#getTempCache()
	 */
	@Override
	public Hashtable getTempCache()
	{
		if (m_tmpCache == null)
		{
			m_tmpCache = new Hashtable();	
		}
		return m_tmpCache;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.vm.IVMWriter#isShinkImages()
	 */
	@Override
	public boolean isShinkImages()
	{
		return true;
	}

	// ------------------------------------------------------------------------
	
 public void print(PrintStream out, IVMReader.Formatter formatter)
	{
		// print code records

		out.println();
		out.println("Code Table");	//$NON-NLS-1$
		out.println("----------");	//$NON-NLS-1$

		// Each table is printed in stored order, with every record formatted by the caller's
		// formatter.
		for (int i = 0; i < codeRecords.size(); i++)
			{
				IVMReader.CodeRecord rec = (IVMReader.CodeRecord)codeRecords.elementAt(i);

				out.println(formatter.format(rec));
			}

		// print string records

		out.println();
		out.println("String Table");	//$NON-NLS-1$
		out.println("------------");	//$NON-NLS-1$

		for (int i = 0; i < stringRecords.size(); i++)
			{
				IVMReader.StringRecord rec = (IVMReader.StringRecord)stringRecords.elementAt(i);

				out.println(formatter.format(rec));
			}

		// print blob records

		out.println();
		out.println("Blob Table");	//$NON-NLS-1$
		out.println("----------");	//$NON-NLS-1$

		for (int i = 0; i < blobRecords.size(); i++)
			{
				IVMReader.BlobRecord rec = (IVMReader.BlobRecord)blobRecords.elementAt(i);

				out.println(formatter.format(rec));
			}
	}
	

	@Override
	public void dispose()
	{
	 // After dispose the tables are null, so any later reader, writer or count call on this object
	 // fails with a NullPointerException.
	 blobRecords.removeAllElements();
	 codeRecords.removeAllElements();
	 stringRecords.removeAllElements();
		blobRecords=null;
		codeRecords=null;
		stringRecords=null;
	}
// ------------------------------------------------------------------------
}

// ============================================================================
