package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMBase64;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An interface implemented by the VMReader object, the IVMReader helper is
 * meant to allow the implementation of a cache by implementing a certain set of
 * callback that will fetch opcodes, strings, and blobs from another
 * location(disk cache, network, memory...)
 * 
 * 
 */
public interface IVMReader
{

    /** Called when a VM opens a page for rendering. */
    public int onReaderOpen() throws CMException;

    /**
     * Called when a VM closes a page. Need to allow the implementation to flush
     * streams if necessary.
     */
    public void onReaderClose() throws CMException;

    /** Called to return a compiled code at an address */
    public boolean onReaderLoadCode(int address, CodeRecord code) throws CMException;

    /** Called to return a string at an id */
    public String onReaderLoadString(int id) throws CMException;

    /** Called to return a blob at an id */
    public byte[] onReaderLoadBlob(int id) throws CMException;

    /**
     * Releases the data held by the reader.
     */
    public void dispose();

    /**
     * Writes the memory database into the supplied output stream.
     */
    public void serialize(OutputStream outstream) throws IOException;

    /** Formatter for debugging code; modeled after IL format */
    public static interface Formatter
    {
        public String format(CodeRecord rec);

        public String format(StringRecord rec);

        public String format(BlobRecord rec);
    }

    /**
     * Default formatter, where the binary blobs are encoded using Base 64
     **/
    public static Formatter PrintFormatter            = new Formatter()
                                                      {
                                                          // Caps the bytes printed per blob; longer blobs get
                                                          // an ellipsis and their full length.
                                                          private static final int MAX_BLOB_BYTES = 16;

                                                          /**
                                                           * {@link Formatter#format(CodeRecord)}
                                                           */
                                                          public String format(CodeRecord rec)
                                                          {
                                                              StringBuffer sb = new StringBuffer();
                                                              // One code line: address, then opcode in
                                                              // hexadecimal, then p1 and p2 in decimal, separated
                                                              // by tabs.
                                                              sb.append(CMStringHelper.formatAddress(rec.address));
                                                              sb.append(":\t");
                                                              sb.append(Integer.toHexString(rec.opcode));
                                                              sb.append("\t");
                                                              sb.append(rec.p1);
                                                              sb.append("\t");
                                                              sb.append(rec.p2);
                                                              return sb.toString();
                                                          }

                                                          /**
                                                           * {@link Formatter#format(StringRecord)}
                                                           */
                                                          public String format(StringRecord rec)
                                                          {
                                                              StringBuffer sb = new StringBuffer();
                                                              sb.append(rec.id);
                                                              sb.append(":\t");
                                                              sb.append(rec.string);
                                                              return sb.toString();
                                                          }

                                                          /**
                                                           * {@link Formatter#format(BlobRecord)}
                                                           */
                                                          public String format(BlobRecord rec)
                                                          {
                                                              StringBuffer sb = new StringBuffer();
                                                              sb.append(rec.id);
                                                              sb.append(":\t");
                                                              // limit length of printed blob data
                                                              int len = Math.min(rec.blob.length, MAX_BLOB_BYTES);
                                                              String blobString = CMBase64.
                                                                      encodeBytes(rec.blob, 0, len);
                                                              if (len < rec.blob.length)
                                                                  blobString += "...";
                                                              blobString += " (" + rec.blob.length + " bytes)";
                                                              sb.append(blobString);
                                                              return sb.toString();
                                                          }
                                                      };

    /**
     * Mutable holder filled by onReaderLoadCode so that one instance can be reused across calls.
     */
    public static final class CodeRecord
    {
        public int address, opcode, p1, p2;

        /**
         * Shallow copy of a code record; faster than creating a new
         * object in a loop.
         */
        public void copy(CodeRecord newNode)
        {
            // Copies the fields from the argument into this record, despite the parameter name.
            address = newNode.address;
            opcode = newNode.opcode;
            p1 = newNode.p1;
            p2 = newNode.p2;
        }
    }

    /**
     * One string entry of the database, paired with its id.
     */
    public static final class StringRecord
    {
        public int id;

        public String string;
    }

    /**
     * One blob entry; the array is held by reference, not copied.
     */
    public static final class BlobRecord
    {
        public int id;

        public byte[] blob;
    }
}
