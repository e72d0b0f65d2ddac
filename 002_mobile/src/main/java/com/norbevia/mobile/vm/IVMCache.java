package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMException;

import java.io.IOException;

/**
 * Interface to define an image cache.
 * 
 */
public interface IVMCache
{
    /** Returns true if we can save changes to disk */
    public boolean canWrite();

    /**
     * Save an image to disk so it can be retrieved for later usage.
     */
    public void onCacheSaveImage(String filename, IVMImage image);

    /**
     * Load an image from disk so it can be quickly retrieved.
     * 
     * @see #onCacheSaveImage
     */
    public IVMImage onCacheLoadImage(String filename) throws IOException;

    /**
     * A serialized database of the given filename
     * 
     * @param filename
     *            is the name of the cached database
     * @param contents
     *            is the serialized database data
     * @throws CMException
     */
    public void writeDB(String filename, byte[] contents) throws CMException;

    /** Reads a serialized memory DB into the medium set aside for the cache */
    public IVMReader readDB(String filename, boolean compressed) throws CMException;

    /** Returns the list of cached items */
    public Entry[] list() throws CMException;

    /** Ensure the list will be empty after this call */
    public void clear() throws CMException;

    /** Deletes a given file */
    public void delete(String filename) throws CMException;

    /**
     * A single cache listing item; size is in bytes and both fields are public and mutable.
     */
    public static class Entry
    {
        public Entry()
        {
        }

        public Entry(String filename, int size /* in bytes */)
        {
            this.filename = filename;
            this.size = size;
        }

        public int size;

        public String filename;
    }

    /** Null cache, to be used when no cache is in use. */
    public static final IVMCache NULL = new IVMCache()
    {
        /** Returns true if we can save changes to disk */
        public boolean canWrite()
        {
            // The null cache refuses writes, so callers that check canWrite skip persistence.
            return false;
        };

        /**
         * Save an image to disk so it can be retrieved for later usage.
         */
        public void onCacheSaveImage(String filename, IVMImage image)
        {
        };

        /**
         * Load an image from disk so it can be quickly retrieved.
         * 
         * @see #onCacheSaveImage
         */
        public IVMImage onCacheLoadImage(String filename) throws IOException
        {
            // A missing image is reported as null, not as an exception; callers must check for it.
            return null;
        };

        /** A serialized database of the given filename */
        public void writeDB(String filename, byte[] contents)
        {
        }

        /** Reads a serialized memory DB into the medium set aside for the cache */
        public IVMReader readDB(String filename, boolean compressed)
        {
            // Returns null, so callers of readDB must handle the absence of a database.
            return null;
        }

        /** Returns the list of cached items */
        public Entry[] list()
        {
            // Returns an empty array rather than null, so listing needs no null check.
            return new Entry[0];
        }

        /** Ensure the list will be empty after this call */
        public void clear()
        {
        }

        public void delete(String filename)
        {
        }
    };
}
