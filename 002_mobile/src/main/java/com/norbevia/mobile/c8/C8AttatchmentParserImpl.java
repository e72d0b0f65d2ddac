/*
 * Reads one attachment's header block from a MIME stream, takes its content ID, encoding and type,
 * and wraps the rest of the stream in a byte-array attachment; for PNG images the content ID may
 * be swapped for a memo part's value.
 */
package com.norbevia.mobile.c8;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

public class C8AttatchmentParserImpl implements C8AttachmentParser 
{
	
	 // reads one line, appending it to strRead; true if the line was empty
	 private boolean isEmptyLine(InputStream inStream, StringBuffer strRead) throws IOException
	 {
	     // Carriage returns are appended but do not make a line non-empty, so a lone CRLF counts
	     // as the blank line that ends a header.
	     boolean isEmptyLine = true;
	     if (strRead == null)
	         strRead = new StringBuffer(); 

	     for(;;)
	     {
	            int c = inStream.read();
	            strRead.append((char)c);
	            if(c == '\r')
	                continue;

	            if(c == '\n' || c == -1)
	                return isEmptyLine;

	            isEmptyLine = false;
	     }
	 }
	 
	 private String attchementIDToContentID(String contentType, String contentID, List<MemoPartComposite> memoParts)
     {
		    // Only image/png attachments are remapped; other types keep the ID from their header.
		    if(contentType.equals("image/png") == false)
		    	return contentID;
		    
		    for(int i = 0; i < memoParts.size(); i++)
		    {
		    	MemoPartComposite mp = memoParts.get(i);
		    	if(mp == null)
		    		continue;
		    	
		    	// For example, a Content-ID of img1 matches a memo part whose attachment ID is
		    	// cid:img1, and that part's getLocaleOrCID value replaces it.
		    	if(("cid:" + contentID).equals(mp.getAttachementID()))
		    		return mp.getLocaleOrCID();
		    	
		    }
		    
		    return contentID;
     }
	
	// the parameter mis, is at the begin of the attachment, after boundary
	// was read.
    public C8Attachment parseAttachment(final InputStream mis, List<MemoPartComposite> memoParts) throws IOException 
    {
		
		StringBuffer readSoFar = new StringBuffer();
		// Consumes header lines up to and including the first blank one, leaving mis at the start
		// of the body.
		while (isEmptyLine(mis, readSoFar) == false)
			;
		

	    // Properties takes the colon as a key separator, so the line Content-Type: image/png
	    // yields key Content-Type with value image/png.
	    Properties p = new Properties();
	    // use utf-8 to load the header.
	    p.load(new ByteArrayInputStream(readSoFar.toString().getBytes("UTF-8")));

	 
	    
	    String contentIDPropertyValue = p.getProperty("Content-ID");
	    String encoding = p.getProperty("Content-Encoding");
	    String contentType = p.getProperty("Content-Type");
	    
	    String contentID = attchementIDToContentID(contentType, contentIDPropertyValue, memoParts);

	    C8Attachment attachment = new C8ByteArrayAttachment(mis, contentID, encoding, contentType);
	    
	    return attachment;

    }
}
