package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;

import java.util.Hashtable;

/**
 * An interface used to cache and read compiled page data.
 * This service is used in the Emulation interpreter to cache the compiled data 
 * and in the Client interpreter to read them.
 * 
 * 
 */
public interface IVMWriter
{

    /** Called when the compiler starts a page. */
    public int onWriterOpen() throws CMException;

    /** Called when the compiler closes a page. */
    public void onWriterClose() throws CMException;

    /** Called to write a code. */
    public int onWriterWriteCode(int opcode, int p1, int p2) throws CMException;

    /** Called to write a string. */
    public int onWriterWriteString(String string) throws CMException;

    /** Called to write a blob. */
    public int onWriterWriteBlob(byte[] blob, int format) throws CMException;
    
    /** Called to write a blob. */
    public int onWriterWriteBlob(byte[] blob, String location, int format, int height, int width, int objectIndex, int page) throws CMException;
            
    /** 
     * Returns the size of the cache of compiled data or -1 if not applicable.
     */
    public int getSize();
   
    /**
     * getBlobCache
     */
    public Hashtable getBlobCache();
    
    /**
     * getTempCache
     */
    public Hashtable getTempCache();
    
    /** 
     * If true, images serialized in the reader, should be scaled 
     */
    public boolean isShinkImages();
   
}
