/*
 * Runs one SOAP request and reply exchange over a ServerConnection and turns the reply into a
 * BIBusEnvelope, while subclasses build the request body and read the reply body. execute drives
 * the sequence: executeImpl fills the body, the extra SOAP and HTTP header hooks run, the envelope
 * is streamed out through SOAPBodyGenerator, and the reply is read either as a plain XML body or
 * as the first part of a multipart stream whose other parts become attachments. handleResponse
 * then turns header and SOAP faults into CMException before passing the body to
 * handleResponseImpl. The connection is released at the end of execute unless autoRelease is off,
 * in which case clean releases it later.
 */
package com.norbevia.mobile.c8;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.http.ServerConnection;
import com.norbevia.pogo.http.httpclient.MsgBodyGenerator;
import com.norbevia.pogo.impl.DispatcherStrings;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Cleanable;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.util.Check;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.commons.httpclient.ContentLengthInputStream;
import org.apache.commons.httpclient.Header;
import org.dom4j.Element;
import org.dom4j.IllegalAddException;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Implements Cleanable so that a connection kept open by setAutoRelease(false) is released by
 * clean once the message context is done with it.
 */
public abstract class C8BIBusCommand implements Cleanable
{
	/**
	 * 
	 * THREAD-SAFETY: this class is meant to be used in a single-threaded manner on a single command object.
	 * The instances of the class are not thread safe
	 *
	 */
		
	private static final Class CLASS = C8BIBusCommand.class;
		
    /**
     * Used as a prefix match in checkResponseContentType, so a type with parameters such as
     * "text/xml; charset=utf-8" is also accepted.
     */
    private static final String TEXT_XML			= "text/xml";
    public static final Namespace BUS_NAMESPACE	= new Namespace("bus", "http://developer.norbevia.com/schemas/bibus/3/");
    protected static final QName BUS_MESSAGE			= new QName("message", BUS_NAMESPACE);
    protected static final QName BUS_EXCEPTION		= new QName("exception", BUS_NAMESPACE);
    protected static final QName BUS_PROVIDER			= new QName("provider", BUS_NAMESPACE);
	private static final Namespace NS_FAULTS			= Namespace.get( "faults", "http://www.w3.org/2001/09/soap-faults");
	/**
	 * Header fault element that handleResponse looks for in the reply's SOAP header before
	 * checking the body fault.
	 */
	private static final QName FAULTS_MISUNDERSTOOD	= DOM4JUtil.df.createQName( "Misunderstood", NS_FAULTS );	

    protected static final QName BUS_CAMTRUSTEDPROCESS    = new QName("CAMTrustedprocess", BUS_NAMESPACE);
    public static final QName BUS_USERPREFERENCE          = new QName("userPreference", BUS_NAMESPACE);    
    public static final QName BUS_VAR                     = new QName("var", BUS_NAMESPACE);

    protected static final String PROVIDER_NAME_ATTRIBUTE = "name";
    protected static final String PROVIDER_PATCH_ATTRIBUTE= "patch";    
    protected static final String CAMTRUSTEDPROCESS_NAME_ATTRIBUTE = "name";
    protected static final String CAMTRUSTEDPROCESS_DISPATCHER = "dispatcher";

    public static final String VAR_NAME_ATTRIBUTE = "name";
    public static final String VAR_VALUE_ATTRIBUTE = "value";    

    protected static final String ERRORCODE = "errorCode";
    protected static final String ERRORCODESTRING = "errorCodeString";


    protected static final String SEVERITY   = "severity";
    protected static final String DETAIL     = "detail";

    
    /**
     * Created blank by the constructor; subclasses may swap it through setRequestEvelope, and
     * execute reads it again after executeImpl so that a swap takes effect.
     */
    private BIBusEnvelope requestEnvelope;
    /**
     * Stays null until execute parses a reply or setResponseEnvelope installs one; a 304 reply
     * leaves it unchanged.
     */
    private BIBusEnvelope responseEnvelope;

    private ServerConnection connection;
    /**
     * When true, execute releases the connection in its finally block; when false, the caller must
     * arrange for clean to run.
     */
    private boolean autoRelease = true;
    private boolean doTrustedRequest = false;
    /**
     * Set once a status has been received, before the body is parsed, so it can be true even when
     * parsing the reply later fails.
     */
    private boolean responseReceived = false;
    private boolean autoRetry = true;
    
    
    // Properties to hold the service that does the trusted credential
    private String serviceID = "DISP";
    
    
    /**
     * Starts as an empty iterator, so getAttachments returns an empty iterator until a multipart
     * reply replaces it with the iterator over the remaining parts.
     */
    private Iterator multiPartAttachments = Collections.EMPTY_LIST.iterator();
    private String multiPartBoundary = null;
    private Iterator requestAttachments = Collections.EMPTY_LIST.iterator();
    
    /**
     * Zero until execute has sent a request.
     */
    private int statusCode;
    private String statusString;
    /**
     * counterLock guards counter, which is static and so shared by all instances; it numbers the
     * dumped message files, starting at 1000.
     */
    private static Object counterLock = new Object();
    private static String debugMessageDumpDirectory = null;
    private static int counter = 1000;

    /**
     * A non-null directory turns on dumping of every request and reply envelope into files named
     * msg-<n>-request.txt and msg-<n>-response.txt; null turns it off.
     */
    public static void setDebugMessageDumpDirectory(String dir)
    {
        debugMessageDumpDirectory = dir;
    }

    public C8BIBusCommand()
    {
        requestEnvelope = createBlankEnvelope();
    }
    
    /**
     * Reads one line byte by byte, skipping carriage returns, and reports whether it held nothing
     * else before the newline or end of stream. For example "\r\n" gives true and "Content-Type:
     * text/xml\r\n" gives false; the line is consumed either way.
     */
    private boolean isEmptyLine(InputStream inStream) throws IOException
    {
        boolean isEmptyLine = true;
        while (true) {
            int aByte = inStream.read();
            if (aByte == '\r') {
                continue;
            }
            if (aByte == '\n' || aByte == -1) 
                break;
            isEmptyLine = false;
        }
        return isEmptyLine;
    }
    
    /**
     * Consumes the header lines of a MIME part up to and including the first empty line, so the
     * same stream is left at the start of the part body. End of stream also counts as an empty
     * line, so the loop ends on a truncated part.
     */
    private InputStream stripMIMEHeaders(InputStream inStream) throws IOException
    {
        while (true) {
            if (isEmptyLine(inStream)) {
                break;
            }
        }
        VM.log(CLASS, 0, "Consumed all HTTP headers in the MIME part");
        return inStream;
    }

    /**
     * Lets the connection pull the SOAP body into its own output stream; rewind answers with the
     * outputter's canResend, so the body can be written again only when the outputter allows it.
     */
    private class SOAPBodyGenerator implements MsgBodyGenerator
    {
        C8SOAPMessageOutputter messageOutputter;
        
        SOAPBodyGenerator(C8SOAPMessageOutputter messageOutputter)
        {
            this.messageOutputter = messageOutputter;
        }

        public void writeBody(OutputStream os) throws IOException 
        {
            messageOutputter.setOutputStream(os);
            messageOutputter.write();
        }

        public boolean rewind() 
        {
            return messageOutputter.canResend();
        }
        
    }
    
    public void execute() throws CMException
    {
    	BIBusEnvelope anEnvelope = getRequestEnvelope();
        // executeImpl runs first so the body is complete before the header hooks and the outputter
        // see the envelope.
        executeImpl(anEnvelope.getBody());

        // Re-fetch incase envelope replaced by derived class
        anEnvelope = getRequestEnvelope();
        
        // Runs after the envelope is fetched again, so SOAP headers added here land in the
        // envelope that is actually sent.
        addExtraSOAPHeaders();
        
        // Kept in a field so clean can release it after execute returns when autoRelease is off.
        connection = fetchServerConnection();

        connection.setAutoRetry(isAutoRetry());
        
        addExtraHTTPHeaders(connection);

        // Stays 0 when dumping is off; when on, the same number names both the request and the
        // response file of this call.
        int messageNumber = 0;
        try {
            C8SOAPMessageOutputter messageOutputter = new C8SOAPMessageOutputter(anEnvelope, requestAttachments, null);
            connection.setRequestContentType(messageOutputter.getContentType());
            messageOutputter.setDoTrustedRequest(doTrustedRequest, this.serviceID);
            // The body is not written here; the connection asks the generator for it while
            // sending.
            connection.setRequestBodySource(new SOAPBodyGenerator(messageOutputter));

            if (debugMessageDumpDirectory != null) {
                // The counter is taken under the lock because it is shared across instances, so
                // two commands dumping at once get different numbers, e.g. msg-1000 and msg-1001.
                synchronized (counterLock) {
                    messageNumber = counter++;
                }
                try {
                    FileOutputStream fos = new FileOutputStream(debugMessageDumpDirectory + "/msg-" + Integer.toString(messageNumber) + "-request.txt");
                    XMLWriter xmlw = new XMLWriter(fos);
                    xmlw.write(requestEnvelope.getEnvelope());
                    xmlw.close();
                    fos.close();
                }
                catch (Throwable t) {
                    System.out.println(t.toString());
                }
            }

            statusCode = connection.sendRequest(fetchRequestContext());
            statusString = connection.getStatusText();
            // A 304 reply has no envelope to parse: only the MIME header hook runs, handleResponse
            // is skipped, and the finally block still runs.
            if (statusCode == 304) {
            	// Not Modified
            	responseReceived = true;
                handleResponseMIMEHeaders(connection.getResponseHeaders());
            	return;
            }
            InputStream inStream;
            int contentLength = -1;
            // For a multipart reply the first part holds the SOAP envelope; its MIME headers are
            // stripped and the iterator, now past that part, is kept as the attachment list along
            // with the boundary.
            if (connection.isMultiPart()) {
                Iterator it = connection.iterator();
                inStream = stripMIMEHeaders((InputStream) it.next());
                multiPartAttachments = it;
                multiPartBoundary = connection.getMultiPartBoundary();
            }
            else {
                inStream = connection.getInputStream();
                // Throws CMException if the reply is not text/xml, before any header handling or
                // parsing.
                checkResponseContentType(connection, inStream);
                Header[] responseHeaders = connection.getResponseHeaders();
                // The first Content-Length value that parses wins; a value such as "abc" is
                // skipped and the search goes on, and if none parses the length stays -1.
                // Multipart replies always stay at -1.
                for (int i=0; i<responseHeaders.length; i++)
                	if ("Content-Length".equalsIgnoreCase(responseHeaders[i].getName())) 
                		try {
                			contentLength = Integer.parseInt(responseHeaders[i].getValue());
                			break;
                		}
                		catch (NumberFormatException nfe) {
                			// ignore and allow contentLength to default to -1
                		}
            }
            // Marked received before parsing, so a later parse failure still reports the reply as
            // received.
            responseReceived = true;
            // Do some work using the headers.
            handleResponseMIMEHeaders(connection.getResponseHeaders());
            // A known length wraps the stream in ContentLengthInputStream, which reads at most
            // that many bytes, so parsing stops at the declared end; otherwise the envelope reads
            // the stream as it is.
            if (contentLength != -1) 
            	responseEnvelope = new BIBusEnvelope(new ContentLengthInputStream(inStream, contentLength));
            else
            	responseEnvelope = new BIBusEnvelope(inStream);
            handleResponse();
        } 
        catch (CMException ex) {
            if (VM.wouldLog(CLASS, 0) && responseEnvelope != null) {
            	logFault(responseEnvelope);
            }
            if (checkForInactiveCM())
            	connection.setBadInputStream();
            throw ex;
        } catch (IOException ex) {
            if (VM.wouldLog(CLASS, 0))
                VM.log(CLASS, 0, getContext(responseEnvelope) + "IOException occured while executing BIBus cmd:", ex);
           
            connection.setBadInputStream();
            throw new CMException (1162, ex);
        } catch (Exception ex) {
            if (VM.wouldLog(CLASS, 0))
                VM.log(CLASS, 0, getContext(responseEnvelope) + "exception occured while executing BIBus cmd:", ex);
            connection.setBadInputStream();
            throw new CMException (1162, ex);
        } finally {
            
            // Runs on failure as well as on success; when no reply envelope exists, the failure to
            // write it is caught, printed and ignored.
            if (debugMessageDumpDirectory != null) {
                try {
                    FileOutputStream fos = new FileOutputStream(debugMessageDumpDirectory + "/msg-" + Integer.toString(messageNumber) + "-response.txt");
                    XMLWriter xmlw = new XMLWriter(fos);
                    xmlw.write(responseEnvelope.getEnvelope());
                    xmlw.close();
                    fos.close();
                }
                catch (Throwable t) {
                    System.out.println(t.toString());
                }
            }

            // With autoRelease off the connection stays open here, and clean must release it.
            if (autoRelease)
                connection.release();
        }
    }

    // We have a fault from the SOAP server. See if we can make sense of it and dump
    // a notice out to a log in an intelligent manner.
    private void logFault(BIBusEnvelope responseEnvelope) {
        // Builds one log line of " (kind 'text')" fragments from the SOAP fault, descending fault,
        // then detail, then exception, then message, and dumping unrecognised elements as raw XML.
        // A bus message whose text starts with CM-REQ-4159 sets showHeader, which adds a second
        // log line with the severity, error code string and message strings from the CAM header's
        // exception element. With no fault, the line reads " (no fault)".
        StringWriter sw = new StringWriter();
        Element faultElement = responseEnvelope.getFault();
        boolean showHeader = false;
    	if (faultElement == null) {
    		sw.write(" (no fault)");
    	} else {
            for (Iterator it = faultElement.elementIterator(); it.hasNext(); ) {
                Element e = (Element)it.next();
                if (e.getName().equals("faultcode"))
                	sw.write(" (faultcode '" + e.getTextTrim() + "')");
                else if (e.getName().equals("faultstring"))
                	sw.write(" (faultstring '" + e.getTextTrim() + "')");
                else if (e.getName().equals("detail")) {
                    for (Iterator it2 = e.elementIterator(); it2.hasNext(); ) {
                        Element e2 = (Element)it2.next();
                        if (e2.getName().equals("exception")) {
                            for (Iterator it3 = e2.elementIterator(); it3.hasNext(); ) {
                                Element e3 = (Element)it3.next();
                                if (e3.getName().equals("severity"))
                                	sw.write(" (bus-error-severity '" + e3.getTextTrim() + "')");
                                else if (e3.getName().equals("errorCode"))
                                	sw.write(" (bus-error-code '" + e3.getTextTrim() + "')");
                                else if (e3.getName().equals("message")) {
                                	// could be multiple messages in here.
                                    for (Iterator it4 = e3.elementIterator(); it4.hasNext(); ) {
                                        Element e4 = (Element)it4.next();
                                        sw.write(" (bus-error-msg '" + e4.getTextTrim() + "')");
                                        // If we have error -4159, we should be able to find
                                        // reason for this close by looking at the CAM header.
            	                    	if (e2.getName().equals("exception") && e4.getText().startsWith("CM-REQ-4159"))
            	                    		showHeader = true;
                                    }                                	
                                } else {
                                	// we do not understand this element, so fall back on a generic XML dump
                                	XMLWriter writer = new XMLWriter(sw, new OutputFormat("", true));
                                	sw.write(" (unknown element '" + e3.getName() + "', '");
                                	try {
										writer.write(e3);
									} catch (Exception e1) {} 
									sw.write("')");                                	
                                }
                            }                   
                        } else {
                        	// we do not understand this element, so fall back on a generic XML dump
                        	XMLWriter writer = new XMLWriter(sw, new OutputFormat("", true));
                        	sw.write(" (unknown element '" + e2.getName() + "', '");
                        	try {
								writer.write(e2);
							} catch (Exception e1) {} 
							sw.write("')");
                        }
                    }
                } else { 
                	// we do not understand this element, so fall back on a generic XML dump
                	XMLWriter writer = new XMLWriter(sw, new OutputFormat("", true));
                	sw.write(" (unknown element '" + e.getName() + "', '");
                	try {
						writer.write(e);
					} catch (Exception e1) {} 
					sw.write("')");
                }
            }
            
        }
        VM.log(CLASS, 1, getContext(responseEnvelope) + "SOAP fault:" + sw.toString());
        if (showHeader) {
            // print out the bus-error-code from the CAM header, if that exists.
            Element e = responseEnvelope.getCAM();
            // When the CAM header has no exception child, the whole SOAP header is pretty-printed
            // instead.
            Element exe = e.element("exception");
            if (exe == null)
                VM.log(CLASS, 1, getContext(responseEnvelope) + "Unrecognized error in header; dumping entire header:\n" + DOM4JUtil.prettyPrint(responseEnvelope.getHeader()));                	
            else {
            	sw = new StringWriter();
            	for (Iterator it3 = exe.elementIterator(); it3.hasNext(); ) {
                    Element e3 = (Element)it3.next();
                    if (e3.getName().equals("severity"))
                    	sw.write(" (CAM-error-severity '" + e3.getTextTrim() + "')");
                    else if (e3.getName().equals("errorCodeString"))
                    	sw.write(" (CAM-error-code-string '" + e3.getTextTrim() + "')");
                    else if (e3.getName().equals("messages")) {
                        for (Iterator it4 = e3.elementIterator(); it4.hasNext(); ) {
                            Element e4 = (Element)it4.next();
                            // Only item children that have a messageString child add to the line;
                            // other children are skipped.
                            if (e4.getName().equals("item")) {
                            	Element e5 = e4.element("messageString");
                            	if (e5 != null)
                                	sw.write(" (CAM-msg-string '" + e5.getTextTrim() + "')");
                            }
                        }                                	
                    }
                }
            	VM.log(CLASS, 1, getContext(responseEnvelope) + "CAM error: " + sw.toString());            	
            }
        }
    }

    /**
     * Builds the log prefix from the session and request contexts, with " - " for each one that is
     * missing. For example, session "s1" with no request context gives " s1  - ", and a null
     * envelope gives " - - ".
     */
    public static String getContext(BIBusEnvelope b) {
        if (b != null) {
            StringBuffer sb = new StringBuffer();
            String c = b.getSessionContext();
            if (c != null) sb.append(" " + c +" "); else sb.append(" - ");
            c = b.getRequestContext();
            if (c != null) sb.append(" " + c +" "); else sb.append(" - ");
            return sb.toString();
        } else {
            return " - - ";
        }
    }

    // Called whenever an internal error is detected that might indicate an inactive CM process.
    // If the derived method returns true, the connection's input stream is marked as bad.
    protected boolean checkForInactiveCM() {
        // The default never marks the connection bad on a CMException; subclasses override it to
        // do so.
        return false; 
    }

    /**
     * Accepts any content type that starts with text/xml. Otherwise it reads as many bytes as the
     * stream's available() reports, decodes them as UTF-8, appends them to the localized message,
     * and throws CMException code 1162, so the message may hold only part of the body.
     */
    private void checkResponseContentType(ServerConnection connection, InputStream inStream) throws CMException, IOException
    {
        String responseContentType = connection.getResponseContentType();
        if (responseContentType != null && responseContentType.startsWith(TEXT_XML)) return;
        String errorMessage = DispatcherStrings.getInstance().getString("BIBusCommand.badMIMEType");
        if (inStream != null) {
            DataInputStream dataStream = new DataInputStream(inStream);
            byte[] data = new byte[inStream.available()];
            dataStream.readFully(data);
            errorMessage += new String(data, "UTF-8");
        }
        throw new CMException(1162, errorMessage);
    }

    /**
     * After a multipart reply, returns the parts after the SOAP part; otherwise returns an empty
     * iterator.
     */
    public Iterator getAttachments() {
        return multiPartAttachments;
    }

    public String getBoundary() {
        return multiPartBoundary;
    }
    
    /**
     * Hook called by execute after executeImpl and before the connection is fetched; the default
     * adds nothing.
     */
    protected void addExtraSOAPHeaders() {};
    
	/**
	 * Hook called with the freshly fetched connection before the body source is set; the default
	 * adds nothing.
	 */
	protected void addExtraHTTPHeaders(ServerConnection connection) {};

    /**
     * @param anElement The element to put in the request header.
     */
    public void addToHeader(Element anElement) throws IllegalAddException {
        Check.notNull(anElement);
        // Appends to the bus header element inside the SOAP header, not to the SOAP header itself.
        Element headerElement = requestEnvelope.getBIBusHeader();
        headerElement.add(anElement);
    }

    
    /**
     * Clients should use this method instead of addToHeader(biBusChildElement) when
     * setting the bibus element of the request header because addToHeader(biBusChildElement) does
     * not allow the same named element to be added twice (in this case, your setting so this 
     * will result in a DOM4J exception being thrown).
     * @param biBusHeaderElement the bus header element to be set. If a bus header element is 
     * currently set, then it will be removed and replace by the passed in element.
     */
    public void setBIBusHeader(Element biBusHeaderElement) throws IllegalAddException
    {
        Check.notNull(biBusHeaderElement);
        // Works on the SOAP header: any current bus header is detached and the new one is appended
        // as the last child.
        Element headerElement = requestEnvelope.getHeader();
        Element currentBIBusHeader = headerElement.element(BIBusEnvelope.BUS_BIBUS_HEADER);
        if (currentBIBusHeader != null) {
            currentBIBusHeader.detach();
        }
        headerElement.add(biBusHeaderElement);
    }

    /**
     * Looks up a named child of the reply's bus header, so it needs a reply envelope. A missing
     * child raises NoSuchElementException whose message is the localized text followed by the
     * name.
     */
    protected Element getResponseHeaderElement(String name) throws NoSuchElementException 
{
        Check.notNull(name);
        Element responseHeader = responseEnvelope.getBIBusHeader();
        Element headerElement = responseHeader.element(name);
        if (headerElement == null) {
            throw new NoSuchElementException(DispatcherStrings.getInstance().getString("BIBusCommand.missingHeader") + name); 
        }
        return headerElement;
    }

    public Element getRequestCAMElement() {
        return requestEnvelope.getCAM();
    }
    
    public void addCAMElement(Element camElement) {
        Check.notNull(camElement);
        // Goes through addToHeader, so the element ends up inside the bus header.
        addToHeader(camElement);
    }

    /**
     * Checks in this order: a Misunderstood header fault mentioning cmAuthenticateFailed throws
     * code 1112; a SOAP fault with an exception in the CAM header throws code 1112 carrying the
     * whole envelope; any other SOAP fault throws code 1162 with the fault detail XML. Only a
     * reply without a fault reaches handleResponseImpl.
     */
    private void handleResponse() 
throws CMException
    {
        if (responseEnvelope == null) {
        	VM.log(CLASS, 3, "Logic problem, handleResponse called on null response envelope.");
            throw new CMException(1162, "handleResponse() called on null response envelope.");
        }

        // A 'Misunderstood' header fault reporting cmAuthenticateFailed is treated as a CAM error.
		Element misunderstood = responseEnvelope.getHeader().element( FAULTS_MISUNDERSTOOD );
		if (misunderstood != null) {
			// The whole element is serialised, so the text is matched anywhere in its attributes
			// and children.
			String ms = misunderstood.asXML();
			if (ms.indexOf("cmAuthenticateFailed") > 0) 
				throw new CMException(1112);					
		}
		
        Element soapFault = responseEnvelope.getFault();
        if (soapFault != null) {
            Element cam = responseEnvelope.getCAM();
            if (cam != null) {
                Element camException = cam.element("exception");
                if (camException != null) {
                    // There is a CAM exception reported in the headers. 
                    // Throw a CMException carrying the whole bus envelope.
                    VM.log(CLASS, 1, getContext(responseEnvelope) + "CAM error; returning error to caller");
                    throw new CMException(1112, responseEnvelope);
                }
            }
            StringBuffer sb = new StringBuffer();
            sb.append(DispatcherStrings.getInstance().getString("BIBusCommand.soapFaultFound"));
            if (responseEnvelope.getFaultDetail() != null) {
                sb.append(responseEnvelope.getFaultDetail().asXML());
            } else {
                sb.append("--no details--");
            }
            throw new CMException(1162, sb.toString());
        }

        Element bodyElement = responseEnvelope.getBody();
        // A reply without a body is only logged: no exception is thrown and handleResponseImpl is
        // not called.
        if (bodyElement != null) {
            handleResponseImpl(bodyElement);
        } else {
            VM.log(CLASS, 2, getContext(responseEnvelope) + "Received SOAP response with no body!");
            VM.log(CLASS, 0, getContext(responseEnvelope) + "SOAPResponse with no Body:\n" + responseEnvelope.getAsDocument().asXML());
        }
    }

	/**
	 * Hook called with the reply headers before any parsing, and also for a 304 reply; the default
	 * does nothing.
	 */
	protected void handleResponseMIMEHeaders(Header[] headers) {}


    private static BIBusEnvelope createBlankEnvelope() {
        BIBusEnvelope anEnvelope = new BIBusEnvelope();
        return anEnvelope;
    }

    public BIBusEnvelope getRequestEnvelope() {
        return requestEnvelope;
    }

    /**
     * Meant for subclasses, e.g. inside executeImpl; execute reads the envelope again after
     * executeImpl so the new one is sent.
     */
    protected void setRequestEvelope(BIBusEnvelope envelope) {
    	Check.notNull(envelope);
        requestEnvelope = envelope;
    }

    public BIBusEnvelope getResponseEnvelope() {
        return responseEnvelope;
    }
    
    /**
     * Installs a reply without any network exchange. With handleResponse true, the body goes
     * straight to handleResponseImpl, skipping the fault checks of handleResponse, and any
     * CMException is rethrown as a RuntimeException.
     */
    public void setResponseEnvelope(BIBusEnvelope envelope, boolean handleResponse) {
    	responseEnvelope = envelope;
    	if (handleResponse) {
    		try {
    			handleResponseImpl(responseEnvelope.getBody());
    		} catch (CMException cm) {
    			throw new RuntimeException(cm.getMessage(), cm);
    		}
    	}
    }
    
    public int getStatusCode() {
    	return statusCode;
    }
    
    /**
     * Passed to the message outputter on the next execute.
     */
    public void setRequestAttachments(Iterator anIterator) {
    	Check.notNull(anIterator);
    	requestAttachments = anIterator;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setAutoRelease(boolean release) {
        autoRelease = release;
    }

    public void setLargeResponseHint() {
    	// no-op
    }
        
    /**
     * Fills the request body; called first by execute.
     */
    protected abstract void executeImpl(Element body) throws CMException;

    /**
     * Reads the reply body; called only for a reply without a fault, or directly from
     * setResponseEnvelope.
     */
    protected abstract void handleResponseImpl(Element body) throws CMException;
    
    /**
     * Supplies the connection for each execute call; execute calls methods on it without a null
     * check.
     */
    protected abstract ServerConnection fetchServerConnection();
    
    /**
     * Its result is passed to sendRequest on each execute.
     */
    protected abstract String fetchRequestContext();

	/**
	 * Does nothing when autoRelease is on, since execute has already released the connection.
	 * Otherwise it marks the stream bad for a faulted message and releases the connection, so
	 * execute must have run first.
	 */
	public void clean(MessageContext mc) {
		if (!autoRelease) {
			if (mc.isFaulted())
				connection.setBadInputStream();
			connection.release();
		}
	}
	
    /**
     * Sets whether the request is sent as a trusted request, using the "DISP" service.
     * @param doTrustedRequest
     */
    public void setDoTrustedRequest(boolean doTrustedRequest) {
    	setDoTrustedRequest(doTrustedRequest, "DISP");
    }
    
   /**
    * Sets whether the request is sent as a trusted request on behalf of the given service.
    * A null serviceID keeps the current service.
    * @param doTrustedRequest
    * @param serviceID
    */
   public void setDoTrustedRequest(boolean doTrustedRequest, String serviceID) {
       // A null serviceID changes only the flag; both values are read at the next execute.
       this.doTrustedRequest = doTrustedRequest;
       if (serviceID != null) {
    	   this.serviceID = serviceID;
       }
   }
    
   public boolean isResponseReceived() {
	   return responseReceived;
   }

   private boolean isAutoRetry() {
	   return autoRetry;
   }

   public void setAutoRetry(boolean autoRetry) {
	   this.autoRetry = autoRetry;
   }


}
