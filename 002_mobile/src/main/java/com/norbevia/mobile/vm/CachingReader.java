/*
 * Wraps another IVMReader and serves code records, strings and blobs from in-memory Vectors
 * indexed by address or ID. It fills those Vectors from the wrapped reader one page at a time.
 * attachReader must be called first: it stores and opens the wrapped reader and loads the first
 * page of each kind. Each load method then pulls further pages until the requested index is cached
 * or a page adds nothing, and answers from the Vector. onReaderClose passes through to the wrapped
 * reader, while onReaderOpen here opens nothing.
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class CachingReader implements IVMReader {
    private static Class CLASS = CachingReader.class;
    
    /**
     * Pages end on multiples of these sizes: 256 code records, 64 strings, 4 blobs.
     */
    private static final int CODE_PAGE_SIZE = 256;
    private static final int STRING_PAGE_SIZE = 64;
    private static final int BLOB_PAGE_SIZE = 4;
    
    private IVMReader reader;
    
    /**
     * id always equals the record's index in stringRecords, because records are appended in ID
     * order starting at 0; the same holds for BlobRecord in blobRecords.
     */
    public class StringRecord {
        public int id;
        public String string;
    }

    public class BlobRecord {
        public int id;
        public byte[] blob;
    }

    
    
    protected IVMReader.CodeRecord currentCodeRecord;
    /**
     * Index i holds the code record for address i.
     */
    protected Vector codeRecords = new Vector();
    protected Vector stringRecords = new Vector();
    protected Vector blobRecords = new Vector();
    

    /* public methods */

    public void attachReader(IVMReader reader) throws CMException {
        // The wrapped reader is opened here, not in onReaderOpen, which only returns 0.
        this.reader = reader;
        reader.onReaderOpen();

        // page the code
        cacheCodePage();
        
        // page the strings
        cacheStringsPage();
        
        // page the blobs
        cacheBlobsPage();
    }
    
    
    /* private methods */
    
    private boolean cacheCodePage() throws CMException {
        int readAddress = codeRecords.size();
        // Reads from the first uncached address up to the next page boundary; with 300 records
        // cached, addresses 300 to 511 are requested.
        int stopAddress = (readAddress / CODE_PAGE_SIZE + 1) * CODE_PAGE_SIZE;
        
        codeRecords.ensureCapacity(stopAddress);
        
        int oldSize = codeRecords.size();
        while(readAddress >= 0 && readAddress < stopAddress) {
            IVMReader.CodeRecord buf = new IVMReader.CodeRecord();
            // A false return from the wrapped reader ends the page early and is logged.
            if( !reader.onReaderLoadCode(readAddress, buf)) {
                VM.log(CLASS, 2, "premature EOF");
                break;
            }
            
            codeRecords.addElement(buf);
            
            // A record with opcode 0 is kept but ends the page, so later addresses are read only
            // when a later call asks for an address beyond it.
            if (buf.opcode == 0) {
                break;
            }
            
            readAddress++;
        }
        
        VM.log(CLASS, 1, "cached code (" + 
                CMStringHelper.formatAddress(0) + "," + CMStringHelper.formatAddress(codeRecords.size()) + "]");
        
        // Returns whether anything was added; the paging loop in onReaderLoadCode stops on false.
        return oldSize != codeRecords.size();
    }

    private boolean cacheStringsPage() throws CMException {
        int readStringID = stringRecords.size();
        int oldSize = readStringID;
        // With 70 strings cached, IDs 70 to 127 are requested; a null string ends the page.
        int stopStringID = (readStringID / STRING_PAGE_SIZE + 1) * STRING_PAGE_SIZE;
        
        stringRecords.ensureCapacity(stopStringID);
        
        while(readStringID < stopStringID) {
            StringRecord rec = new StringRecord();
            
            rec.id = readStringID;
            rec.string = reader.onReaderLoadString(readStringID);
            if (rec.string == null) {
            	break;
            }
            
            stringRecords.addElement(rec);
            readStringID++;
        }

        VM.log(CLASS, 1, "cached strings (0," + Integer.toString(stringRecords.size()) + "]");
        
        return oldSize != stringRecords.size();
    }

    private boolean cacheBlobsPage() throws CMException {
        int readBlobID = blobRecords.size();
        int oldSize = readBlobID;
        // With 5 blobs cached, IDs 5 to 7 are requested; a null blob ends the page.
        int stopBlobID = (readBlobID / BLOB_PAGE_SIZE + 1) * BLOB_PAGE_SIZE;
        
        blobRecords.ensureCapacity(stopBlobID);
        
        while(readBlobID < stopBlobID) {
            BlobRecord rec = new BlobRecord();
            
            rec.id = readBlobID;
            rec.blob = reader.onReaderLoadBlob(readBlobID);
            if (rec.blob == null) {
            	break;
            }
            
            blobRecords.addElement(rec);
            readBlobID++;
        }

        VM.log(CLASS, 1, "cached blobs (0," + Integer.toString(blobRecords.size()) + "]");
        
        return oldSize != blobRecords.size();
    }


    /* IVMReader methods */

    public void onReaderClose() throws CMException {
        reader.onReaderClose();
    }

    /**
     * Returns 0 without touching the wrapped reader.
     */
    public int onReaderOpen() throws CMException {
        return 0;
    }
    
    
    public boolean onReaderLoadCode(int address, IVMReader.CodeRecord code) throws CMException {
    	// A negative address answers false; otherwise pages are loaded until the address is cached
    	// or a page adds nothing.
    	if (address < 0) {
    		return false;
    	}
    	
        // make sure we have the code stream
        for(boolean added = true; added && address > (codeRecords.size()-1); added = cacheCodePage())
        {
        }
        
        // An address still beyond the cache after paging means the wrapped reader had no record
        // there.
        if (address >= codeRecords.size()) {
        	return false;
        }
        
        IVMReader.CodeRecord load = (IVMReader.CodeRecord)codeRecords.elementAt(address);
        // The caller's buffer is filled from the cached record through copy.
        code.copy(load);
        return true;
    }


    public String onReaderLoadString(int stringID) throws CMException {
        boolean added = true;
        // A negative ID yields an empty string, not an exception.
        if (stringID < 0) {
            return "";
        }

        // make sure we have the strings pool
        for(; added && stringID > (stringRecords.size()-1); added = cacheStringsPage())
        {
        }
        
        // Unlike code loading, an ID the wrapped reader cannot supply raises CMException 1200.
        if (stringID >= stringRecords.size()) {
            // unheard of
            throw new CMException(1200, "bad string ID: " + Integer.toString(stringID));
        }
        
        StringRecord rec = (StringRecord)stringRecords.elementAt(stringID);
        if (rec.id == stringID) {
            return rec.string;
        }

        VM.log(CLASS, 3, "failed to find string " + stringID + " at expected position");
        
        // unheard of, slow path follows
        for (int i = 0; i < stringRecords.size(); i++) {
            rec = (StringRecord)stringRecords.elementAt(i);
            if (rec.id == stringID) {
                return rec.string;
            }
        }
        
        return "";
    }


    public byte[] onReaderLoadBlob(int blobID) throws CMException {
        boolean added = true;
        // A negative ID yields null.
        if (blobID < 0) {
            return null;
        }

        // make sure we have the blob pool
        for(; added && blobID > (blobRecords.size()-1); added = cacheBlobsPage())
        {
        }
        
        if (blobID >= blobRecords.size()) {
            // unheard of
            throw new CMException(1200, "bad blob id: " + Integer.toString(blobID));
        }
        
        BlobRecord rec = (BlobRecord)blobRecords.elementAt(blobID);
        if (rec.id == blobID) {
            return rec.blob;
        }

        VM.log(CLASS, 3, "failed to find blob " + blobID + " at expected position");
        
        // unheard of, slow path follows
        for (int i = 0; i < blobRecords.size(); i++) {
            rec = (BlobRecord)blobRecords.elementAt(i);
            if (rec.id == blobID) {
                return rec.blob;
            }
        }
        
        return null;
    }

    
    /**
     * Releases nothing; the cached records stay in their Vectors.
     */
    public void dispose() {
    }
    
    
    /**
     * Writes nothing to out.
     */
    public void serialize(OutputStream out) throws IOException {
    }


}
