package com.norbevia.mobile.c8;

import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.bibus.CryptoFacility;
import com.norbevia.pogo.pdk.SOAPXMLSource;
import com.norbevia.pogo.util.Check;
import com.norbevia.pogo.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

/**
 * This class is responsible for sending out a SOAP envelope with
 * optional attachments.  The attachments are zero or more input
 * streams.
 */

public class C8SOAPMessageOutputter {
    /**
     * Output format is chosen once in the constructor from the envelope and whether attachments
     * remain.
     */
    private static final Class CLASS = C8SOAPMessageOutputter.class;

    private static final String CONTENT_TYPE = "Content-Type: ";

    private static final String CONTENT_LENGTH = "Content-Length: ";

    private static final String UTF8 = "utf-8";

    private static final String TEXT_XML = "text/xml";

    private static final String TEXT_XML_CONTENT_TYPE =
        TEXT_XML + "; charset=utf-8";

    private static final String MULTI_PART_RELATED_TEXT_XML =
        "multipart/related; type=\"" + TEXT_XML + "\"";

    private static final String MULTI_PART_CONTENT_TYPE =
        MULTI_PART_RELATED_TEXT_XML + "; " + "boundary" + "=\"";

    private static final String MULTI_PART_CONTENT_TYPE_P1 =
        MULTI_PART_RELATED_TEXT_XML + "; start=\"";

    private static final String MULTI_PART_CONTENT_TYPE_P2 =
        "\"; " + "boundary" + "=\"";

    private static final String MULTI_PART_BYTERANGES_CONTENT_TYPE =
        "multipart/byteranges; boundary=";

    private static final String MULTI_PART_BYTERANGES_CONTENT_TYPE_P1 =
        "multipart/byteranges; start=";

    private static final String MULTI_PART_BYTERANGES_CONTENT_TYPE_P2 =
        "; " + "boundary" + "=";

    private static final byte[] baCONTENT_TYPE_TEXTXML =
        (CONTENT_TYPE + TEXT_XML_CONTENT_TYPE + "\r\n").getBytes();

    private static final byte[] baCONTENTID_SP =
        ("Content-ID: ").getBytes();

    private static final byte[] CRLF =
        ("\r\n").getBytes();

    // private members
    private SOAPXMLSource anEnvelope;
    private Iterator soapAttachments;
    private OutputStream outStream;
    private String mimeBoundary;
    private String mimeStartPartContentID = null;
    private Outputter myOutputter;
    private boolean doTrustedRequest = false;
    private String serviceID;

    /**
     * Create a new message outputter.
     * The outputter is not ready to output until required attributes
     * have been set.
     */
    public C8SOAPMessageOutputter(
        SOAPXMLSource envelope,
        Iterator attachments,
        OutputStream output) {
            anEnvelope        = envelope;
            soapAttachments   = attachments;
            setOutputStream(output);

            // No envelope but attachments gives multipart/byteranges; attachments with an envelope
            // give multipart/related; otherwise plain XML.
            if ( envelope == null && soapAttachments != null && soapAttachments.hasNext() )
            {
                myOutputter   = new MultipartByterangeOutputter();            	
            }
            else
            if ( soapAttachments != null && soapAttachments.hasNext() )
            {
            	myOutputter   = new MultipartOutputter();
            }
            else
            {
                myOutputter   = new SimpleOutputter();
            }
    }

    public void setOutputStream(OutputStream output) {
        if (output != null) {
            // A null stream is kept as null so write fails its notNull check instead of wrapping
            // null.
            outStream  = new BufferedOutputStream(output, 8192);
        }
        else {
            outStream  = output;
        }
    }

    /**
     * Write the SOAP envelope to the output stream.
     * If there are no attachments then we write out a text/xml document,
     * otherwise we write out a MIME multipart message.
     */
    public void write() throws IOException {
        Check.notNull(outStream);

        try {
            // Flush is needed because output goes through an 8 KB buffer.
            myOutputter.write();
            outStream.flush();
        }
        catch (IOException ex) {

            // release the resources
            if (soapAttachments != null) {
                // On failure the attachments not yet written are closed; close errors are ignored
                // so the original exception is thrown.
                while( soapAttachments.hasNext() ) {
                    InputStream aStream = (InputStream) soapAttachments.next();
                    try {
                        aStream.close();
                    }
                    catch( IOException ioe ) {
                        // nothing to do here
                    }
                }
            }

            throw ex;
        }
    }

    public String getContentType() {
        return myOutputter.getContentType();
    }

    public void setMimeBoundary(String boundary) {
        Check.notNull(boundary);
        mimeBoundary = boundary;
    }

    private String getMimeBoundary() {
        if (mimeBoundary == null) {
            // A boundary is made once and reused, so the content type and body agree.
            mimeBoundary = StringUtils.getUniqueValue();
        }
        return mimeBoundary;
    }

    public void setMimeStartPartContentID(String cid) {
        mimeStartPartContentID = cid;
    }

	/**
	 * Set a flag for trusted requests and store the service ID used
	 * to sign them.
	 */
	void setDoTrustedRequest(boolean doTrustedRequest, String serviceID) {
		this.doTrustedRequest = doTrustedRequest;
		this.serviceID = serviceID;
    }

	public boolean canResend() {

		return myOutputter.canResend();
	}



    private abstract class Outputter {

        /**
         * Sign the trusted request
         */
    	protected byte[] signTrustedRequest(byte[] blob) throws IOException {

			try{ 

				// Any signing failure is logged and turned into an IOException with the cause
				// dropped.
				return CryptoFacility.signRequest(blob,serviceID);

			}catch (Exception x) {

		  		VM.log(C8SOAPMessageOutputter.CLASS, 3, "Exception signing trusted request: ", x);

				throw new IOException("Exception signing trusted request");
			}
    	}

    	protected abstract void write() throws IOException;

    	protected abstract String getContentType();

	    /**
	     * By default a request cannot be resent, since attachment streams are used up when
	     * written.
	     */
	    boolean canResend()
	    {
	    	return false;
	    }

    }

    private class SimpleOutputter extends Outputter 
    {
        /**
         * Write the SOAP envelope to the output stream.
         */
        @Override
        protected void write() throws IOException {

            if (!doTrustedRequest)
			{
                anEnvelope.writeAsXML(outStream);
			}
            else
			{				
				// Signing needs the whole envelope, so it is buffered in memory instead of
				// streamed.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

                anEnvelope.writeAsXML(baos);                                

				outStream.write(signTrustedRequest(baos.toByteArray()));				
            }
        }

        @Override
        protected String getContentType() {
            return TEXT_XML_CONTENT_TYPE;
        }

        @Override
        boolean canResend()
        {
        	// The envelope can be serialized again, so a plain XML request can be resent.
        	return true;
        }
    }


    private class MultipartOutputter extends Outputter 
    {

        /**
         * Write the head of the MIME part and the SOAP envelope, including
         * its content length.
         */
        private void writeSOAPPart( byte[] startMimeBoundary )
                throws IOException, UnsupportedEncodingException {
            // buffer holding the serialized envelope
            byte[] docBuf;

            // HTTP content-length header
            String contentLengthHeader;

            // write the part header
            outStream.write(startMimeBoundary);
            // Part headers: boundary, content type, optional Content-ID, then Content-Length, then
            // a blank line.
            outStream.write(baCONTENT_TYPE_TEXTXML);

            if (mimeStartPartContentID != null) {
                outStream.write(baCONTENTID_SP);
                outStream.write(mimeStartPartContentID.getBytes(UTF8));
                outStream.write(CRLF);
            }

            // The envelope is buffered so that its length can be sent
            ByteArrayOutputStream docOut = new ByteArrayOutputStream();
            anEnvelope.writeAsXML(docOut);
            docBuf = docOut.toByteArray();

            if (doTrustedRequest)
			{
            	// The length is taken after signing so it matches the bytes actually sent.
            	docBuf = signTrustedRequest(docBuf);
			}

            contentLengthHeader =
                 CONTENT_LENGTH + Integer.toString(docBuf.length);
            outStream.write(contentLengthHeader.getBytes(UTF8));
            outStream.write(CRLF);

            // write out a blank line
            outStream.write(CRLF);

            // The envelope bytes follow the blank line that ends the part headers.
            outStream.write(docBuf);

        }

        /**
         * Write the attachments.  One or more stream which end in the
         * MIMEboundary.  Attachments with the header fields already
         * appended should not use this method.
         */
        protected void writeAttachments( byte[] startMimeBoundary )
        throws IOException
        {
            // buffer to hold stream content
            final int READ_BUFFER_SIZE = 8 * 1024;
            byte[] buf = new byte[READ_BUFFER_SIZE];

            int count = 0;
            while( soapAttachments.hasNext() ) {
                //  Reset totalBytesRead to 0
                int totalBytesRead = 0;
                // write out the mime part header - static header passed in
                if(VM.wouldLog(CLASS,0)){
                    VM.log( CLASS, 0, "Writing attachment number "+(++count));
                }
                // Each attachment must be an InputStream; a different element type fails the cast.
                InputStream is = (InputStream) soapAttachments.next();

                try
                {
                    outStream.write(startMimeBoundary);

                    // pump the bytes of the stream directly to the socket

                    int iread = is.read( buf, 0, READ_BUFFER_SIZE);
                    // Streams are copied in 8 KB chunks until read returns no more bytes; a stream
                    // is closed only when copying fails.
                    while( iread > 0) {
                        outStream.write( buf, 0, iread);
                        totalBytesRead += iread;
                        iread = is.read(buf, 0, READ_BUFFER_SIZE);
                    }
                }
                catch (IOException ex)
                {
                    is.close ();
                    throw ex;
                }

                if(VM.wouldLog(CLASS,0)){
                    VM.log( CLASS, 0, "Wrote attachment "+count+" of size: "+totalBytesRead );
                }
            }

        }

        @Override
        boolean canResend()
        {
        	return false;
        }

        /**
         * Write the SOAP envelope.
         */
        @Override
        protected void write() throws IOException {
            try {
                // Each part starts with CRLF, "--" and the boundary; the end boundary adds "--"
                // after it.
                byte[] startMimeBoundary = ("\r\n--" + getMimeBoundary() + "\r\n").getBytes(UTF8);
                byte[] endMimeBoundary = ("\r\n--" + getMimeBoundary() + "--\r\n").getBytes(UTF8);

                // The byterange subclass has no envelope, so only attachments are written.
                if (anEnvelope != null) {
                	writeSOAPPart( startMimeBoundary );
       			}
                
                writeAttachments( startMimeBoundary );
                    
                // write out the MIME end boundary
                outStream.write(endMimeBoundary);
            }
            catch( UnsupportedEncodingException ex) {
                throw new IOException( ex.getLocalizedMessage() );
            }
        }

        /**
         * Return the multipart/related content type, including the start
         * part content ID when one is set.
         */
        @Override
        protected String getContentType() {
            if (mimeStartPartContentID == null) {
                // With no start ID the content type holds only the type and quoted boundary.
                return MULTI_PART_CONTENT_TYPE + getMimeBoundary() + "\"";
            }
            return MULTI_PART_CONTENT_TYPE_P1 + mimeStartPartContentID +
                   MULTI_PART_CONTENT_TYPE_P2 + getMimeBoundary()      + "\"";
        }
    }
    
    /**
     * This class will write out the attached streams as MIME parts without a SOAP envelope.
     */
    public class MultipartByterangeOutputter extends MultipartOutputter 
    {
        @Override
        protected String getContentType() {

            if (mimeStartPartContentID == null) {
                // The byterange boundary is unquoted, unlike the multipart/related one.
                return MULTI_PART_BYTERANGES_CONTENT_TYPE + getMimeBoundary();
            }
            return
                MULTI_PART_BYTERANGES_CONTENT_TYPE_P1 + mimeStartPartContentID
                    + MULTI_PART_BYTERANGES_CONTENT_TYPE_P2
                    + getMimeBoundary();
        }

        /**
         * Write the attachments.  Each stream starts with its own part
         * headers, which are rewritten without the headers that
         * Acrobat Reader cannot handle.
         */
        @Override
        protected void writeAttachments( byte[] startMimeBoundary )
        throws IOException
        {
            // buffer to hold stream content
            final int READ_BUFFER_SIZE = 8 * 1024;
            byte[] buf = new byte[READ_BUFFER_SIZE];

            int count = 0;
            while( soapAttachments.hasNext() ) {
                //Reset totalBytesRead to 0
                int totalBytesRead = 0;
                // write out the mime part header;
                if(VM.wouldLog(CLASS,0))
                {
                    VM.log( CLASS, 0, "Writing attachment number "+(++count));
                }
                InputStream is = (InputStream) soapAttachments.next();

                try
                {
                    outStream.write(startMimeBoundary);
                    
                    // remove headers that Acrobat Reader cannot handle
                    final InternetHeaders headers = new InternetHeaders(is);
                    removeAcrobatReaderBarfHeaders(headers);
                    for (final Enumeration headenum = headers.getAllHeaderLines(); headenum.hasMoreElements();)
                    {
                        final String head = (String) headenum.nextElement();
                        // Headers are written with the platform default charset.
                        outStream.write(head.getBytes());
                        outStream.write("\r\n".getBytes());
                    }
                    
                    // write the appropriate blank line
                    outStream.write("\r\n".getBytes());
                }
                catch(MessagingException e)
                {
                    // the part is still written without rewritten headers
                    VM.log(CLASS,3,"Trouble removing headers from multipart byterange part");
                }
                catch (final IOException ex)
                {
                    is.close();    
                    throw ex;
                }

                try
                {
                    // pump the bytes of the stream directly to the socket
                    int iread = is.read( buf, 0, READ_BUFFER_SIZE);
                    while( iread > 0) {
                        outStream.write( buf, 0, iread);
                        totalBytesRead += iread;
                        iread = is.read(buf, 0, READ_BUFFER_SIZE);
                    }
                }
                catch (IOException ex)
                {
                    is.close ();
                    throw ex;
                }
                
                if(VM.wouldLog(CLASS,0)){
                    VM.log( CLASS, 0, "Wrote attachment "+count+" of size: "+totalBytesRead );
                }
                
            }
        }
        
        private void removeAcrobatReaderBarfHeaders(InternetHeaders headers)
        {   
            // These headers are dropped from each part before it is rewritten.
            headers.removeHeader("Content-Length");
            headers.removeHeader("Content-Transfer-Encoding");
            headers.removeHeader("Content-ID");
            headers.removeHeader("Accept-Ranges");
        }
        
    }
}
