/*
 * Rebuilds a rendered report from its XML transport form by decoding each chunk and replaying its
 * contents into an IVMWriter. Chunks must carry indexes 0, 1, 2 and so on; type and bytes are
 * recorded as their elements close, and closing chunk decodes the bytes as code records, UTF
 * strings or blob pieces. Pieces sharing a blob ID are buffered and joined, and the buffer is
 * written when a different blob ID arrives or when state 1 ends. Decoding failures are logged and
 * raised as SAXParseException.
 */
package com.norbevia.mobile.xml;

import com.norbevia.mobile.common.CMBase64;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.mobile.vm.VM;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import org.xml.sax.SAXParseException;

/**
 * Parser for the renderReportResponse xml.
 * 
 * The response from the server looks like this:
 *  <response status="success">
 *		 <content>
 *		 <count>15</count>
 *		 <chunk>
 *			 <index>0</index>
 *			 <type>code</type>
 *			 <bytes>gibberish___________________</bytes>
 *		 </chunk>
 *		 <chunk>
 *			 <index>1</index>
 *			 <type>string</type>
 *			 <bytes>gibberish___________________</bytes>
 *		 </chunk>
 *		 <chunk>
 *			 <index>2</index>
 *			 <type>blob</type>
 *			 <bytes>gibberish___________________</bytes>
 *		 </chunk>
 *		 ...
 *		 </content>
 *	</response>
 *	
 *	The xml is a collection of chunks of data. Each chunk is one of the following:
 *		1) list of bytes which represent a list of function and opCode integers
 *			-byte opcode
 *			-int function
 *			-int value
 *		2) list of strings
 *			-string text
 * 		3) list of bytes that represent a blob
 * 			-int blobID
 * 			-int offset
 * 			-int length
 * 
 */
public class XMLDownloadRenderHandler extends XMLResponseHandler
{
    private static Class CLASS = XMLDownloadRenderHandler.class;
    
    public XMLDownloadRenderHandler(IVMWriter writer)
    {
        // Index -1 makes 0 the only acceptable first chunk index, and blob ID -1 marks that no
        // blob is buffered.
        super();
        m_writer = writer;
        m_chunkIndex = -1;
        m_currentBlobID = -1;
        m_currentBlob = null;
        addStateTransition("count",     1,              STATE_COUNT);
        addStateTransition("chunk",     1,              STATE_CHUNK);
        addStateTransition("index",     STATE_CHUNK,    STATE_INDEX);
        addStateTransition("type",      STATE_CHUNK,    STATE_TYPE);
        addStateTransition("bytes",     STATE_CHUNK,    STATE_BYTES);
    }
    
    @Override
    public void onStateHandlerEndState(int state, String characters) throws SAXParseException
    {
        super.onStateHandlerEndState(state, characters);
        switch (state)
        {
        // The last blob has no later chunk with a different ID to trigger its write, so it is
        // flushed when state 1 ends.
        case 1:
            try
            {
                flushCurrentBlob();
            }
            catch (Exception ex)
            {
                String x = "failed to flush last blob: " + ex.toString();
                VM.log(CLASS, 3, x);
                // Writer failures are wrapped in SAXParseException, the only checked exception
                // this method declares.
                throw new SAXParseException(ex.toString(), null);
            }
            break;
        case STATE_CHUNK:
            saveChunk();
            break;
        case STATE_INDEX:
            // Each index must be the previous one plus one; e.g. after 2 the next must be 3, and a
            // repeat or gap throws. Non-numeric text makes parseInt throw NumberFormatException.
            int i = Integer.parseInt(characters);
            if (i != m_chunkIndex + 1)
                throw new SAXParseException("index out of order", null);
            m_chunkIndex = i;
            break;
        case STATE_TYPE:
            // Type names are compared case-sensitively; an unknown type is logged and saveChunk
            // later skips the chunk.
            if (characters.equals("code"))
                m_chunkType = TYPE_CODE;
            else if (characters.equals("string"))
                m_chunkType = TYPE_STRING;
            else if (characters.equals("blob"))
                m_chunkType = TYPE_BLOB;
            else
            {
                VM.log(CLASS, 2, "unrecognized chunk type: " + characters);
                m_chunkType = TYPE_NULL;
            }
            break;
        case STATE_BYTES:
            // Bytes are Base64-decoded as soon as bytes closes, but interpreted only when chunk
            // closes, so type and bytes may appear in either order inside a chunk.
            m_chunkBytes = CMBase64.decode(characters);
            break;
        }
    }
    
    private void saveChunk() throws SAXParseException
    {
        // A chunk with no type element or an unknown type is dropped, yet its fields are still
        // reset below.
        if (m_chunkType != TYPE_NULL)
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(m_chunkBytes));
            switch (m_chunkType)
            {
            case TYPE_CODE:
                saveCodeChunk(in);
                break;
            case TYPE_STRING:
                saveStringChunk(in);
                break;
            case TYPE_BLOB:
                saveBlobChunk(in);
                break;
            }
        }
        // Resetting here keeps one chunk's type or bytes from being reused by a following chunk
        // that omits those elements.
        m_chunkType = TYPE_NULL;
        m_chunkBytes = null;
    }
    
    private void saveCodeChunk(DataInputStream in) throws SAXParseException
    {
        try
        {
            // Each code record is 9 bytes, one opcode byte then two 4-byte big-endian ints, so 18
            // bytes give two writer calls. A trailing partial record makes a read throw
            // EOFException, which is reported as SAXParseException.
            while(in.available() > 0)
            {
                byte op = in.readByte();
                int func = in.readInt();
                int val = in.readInt();
    
                m_writer.onWriterWriteCode(op, func, val);
            }
        }
        catch (Exception ex)
        {
            String x = "failed to process code chunk: " + ex.toString();
            VM.log(CLASS, 3, x);
            throw new SAXParseException(x, null);
        }
    }
    
    private void saveStringChunk(DataInputStream in) throws SAXParseException
    {
        try
        {
            while(in.available() > 0)
            {
                // Strings use DataInputStream's modified UTF-8 form, a 2-byte length followed by
                // the encoded characters, read until the chunk is used up.
                String s = in.readUTF();
                m_writer.onWriterWriteString(s);
            }
        }
        catch (Exception ex)
        {
            String x = "failed to process string chunk: " + ex.toString();
            VM.log(CLASS, 3, x);
            throw new SAXParseException(x, null);
        }
    }
    
    /**
     * Several chunks may carry the same blob ID; their bytes are
     * concatenated to reconstruct the blob.
     */
    private void saveBlobChunk(DataInputStream in) throws SAXParseException
    {
        try
        {
            // A blob chunk holds one 12-byte header of blob ID, offset and length, then length
            // bytes; bytes after those are not read.
            int blobid = in.readInt();
            in.readInt(); // offset, not used
            int len = in.readInt();
            byte [] bytes;
            // The exception thrown here is caught by the handler below and rethrown with the
            // blob-chunk message prefix.
            if (len < 0)
            {
                String x = "invalid blob length: " + len;
                VM.log(CLASS, 3, x);
                throw new SAXParseException(x, null);
            }
            // Pieces are appended in arrival order and the offset is not consulted; e.g. ID 7 with
            // 100 then 50 bytes gives one 150-byte blob. Code and string chunks in between do not
            // end the blob.
            if (blobid == m_currentBlobID)
            {
                bytes = new byte[len];
                in.readFully(bytes);
                m_currentBlob.write(bytes);
            }
            else
            {
                // A new ID first writes out the previous blob, so pieces of one blob separated by
                // another blob's chunk end up as two writes.
                flushCurrentBlob();
                m_currentBlobID = blobid;
                // len only sizes the initial buffer; the stream still grows as later pieces with
                // the same ID are appended.
                m_currentBlob = new ByteArrayOutputStream(len);
                bytes = new byte[len];
                in.readFully(bytes);
                m_currentBlob.write(bytes);
            }
        }
        catch (Exception ex)
        {
            String x = "failed to process blob chunk: " + ex.toString();
            VM.log(CLASS, 3, x);
            throw new SAXParseException(x, null);
        }
    }
    
    private void flushCurrentBlob() throws CMException
    {
        // With nothing buffered the call does nothing, so flushing at the end after a flush on ID
        // change writes each blob once.
        if (m_currentBlobID != -1 && m_currentBlob != null)
        {
            // The joined bytes go to the writer with the fixed second argument 5, and the buffer
            // is released.
            m_writer.onWriterWriteBlob(m_currentBlob.toByteArray(), 5);
            m_currentBlobID = -1;
            m_currentBlob = null;
        }
    }

    /**
     * Values 8 to 12 name the XML states; state 1, parent of count and chunk, is handled as the
     * point where the last blob is flushed.
     */
    private static final int STATE_COUNT = 8;
    private static final int STATE_CHUNK = 9;
    private static final int STATE_INDEX = 10;
    private static final int STATE_TYPE = 11;
    private static final int STATE_BYTES = 12;
    
    /**
     * Chunk kinds set from the type element; TYPE_NULL, also the initial value of the int field,
     * means the chunk is skipped.
     */
    private static final int TYPE_NULL = 0;
    private static final int TYPE_CODE = 1;
    private static final int TYPE_STRING = 2;
    private static final int TYPE_BLOB = 3;
    
    private IVMWriter m_writer;
    /**
     * m_chunkIndex is the last accepted index; m_chunkType and m_chunkBytes describe the open
     * chunk and are cleared by saveChunk.
     */
    private int m_chunkIndex;
    private int m_chunkType;
    private byte [] m_chunkBytes;
    /**
     * ID and bytes of the blob being assembled, -1 and null when none is pending.
     */
    private int m_currentBlobID;
    private ByteArrayOutputStream m_currentBlob;
}
