/*
 * Turns the output of a report run into resources for the output processor host, or keeps a prompt
 * page in temporary storage. processReportOutput(int, ...) checks whether the run returned a
 * prompt page: if so, the whole page is stored under a key built from the render ID; if not,
 * processMht splits the stream as MIME multipart. processMht first reads the top-level header
 * block from the stream to find the boundary. It then hands the same stream to MIMEPartParser and
 * sends each decoded part to the host under its Content-Location. The remaining IReport members
 * return constructor values or fixed defaults.
 */
package com.norbevia.mobile.generator.input.mht;

import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.generator.IReport;
import com.norbevia.mobile.standardedition.InputStreamFactory;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.http.mime.MIMEPartParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeUtility;

public class MhtReport implements IReport
{
    /**
     * Passed to VM.log as the logging source when an MHT yields no resources.
     */
    private static Class CLASS = MhtReport.class;
    private final int m_renderID;
    private final String m_sourcePath;
    private final String m_gatewayUrl;
    private final String m_dispatcherUrl;
    private final String m_label;
    private final String m_drillSignature;
    private final String m_storeID;
    private String m_errorMsg;
    private int sourceCode;
    private String m_description;
    private String pathRoot;
    private String fileRoot;    
    private final String m_burstValue;
    
	public static final String CONTENT_ID = "Content-ID";
    public static final String PROP_SEP = ": ";
    public static final String BOUNDARY_SEP = "--";
    public static final String NEWLINE = "\r\n";
    public static final String NEWLINE2 = "\r\n\r\n";
    public static String CONTENT_TYPE = "Content-Type";
    public static String BOUNDARY = "boundary";
    public static String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static String CONTENT_LOCATION = "Content-Location";
    public static String QUOTED_PRINTABLE = "quoted-printable";
    public static String CHARSET = "charset=";
    public static String DEFAULT_BASEDOC = "irot.htm";
    private final IPersistenceStore tmpStore;
    private final IInputStreamFactory inputStreamFactory;
    
    private final IReportOutputProcessor reportProcessorHost;
    private final boolean dumpMht;

    public MhtReport(int renderID, String sourcePath, String gatewayUrl, String dispatcherUrl, String storeID, String drillSignature, String burstValue, int source, String description, IReportOutputProcessor reportProcessorHost, String pathRoot, String fileRoot, IPersistenceStore tmpStore, IInputStreamFactory inputStreamFactory) {
    	m_renderID = renderID;
        m_sourcePath = sourcePath;
        m_gatewayUrl = gatewayUrl;
        m_dispatcherUrl = dispatcherUrl;
        m_storeID = storeID;
        m_label = null;
        m_drillSignature = drillSignature;
        sourceCode = source;
        m_description = description;
        this.pathRoot = pathRoot;
        this.fileRoot = fileRoot;        
        this.reportProcessorHost = reportProcessorHost;
        // Stays false when there is no host or the host has no configuration, so
        // getConfiguration() is never dereferenced as null.
        this.dumpMht = (reportProcessorHost != null && reportProcessorHost.getConfiguration() != null ? reportProcessorHost.getConfiguration().getBoolean("Debug.PersistMobileContentPackage", false) : false);
        m_burstValue = burstValue;
        this.tmpStore = tmpStore;
        this.inputStreamFactory = inputStreamFactory;
    }

    /**
     * pageId and isValueFormatted are not read, and the result is always 0. Any IOException or
     * MessagingException from either branch is wrapped in a CMException with code 1152.
     */
    public int processReportOutput(int pageId, IRunResponse runResponse, boolean isValueFormatted) throws CMException {
        BufferedOutputStream ostream = null;
        try {
            if (this.dumpMht) {
                String filePath = this.reportProcessorHost.getC8TempDirectory() + File.separator + "mobile" + System.currentTimeMillis() + ".mht";
                File file = new File(filePath);
                ostream = new BufferedOutputStream(new FileOutputStream(file));
            }
            if (runResponse.getIsPromptPage()) {
                InputStream inStream = runResponse.getRunOutput();
                // The whole prompt page is read into memory and written in one call, under a key
                // that ReportCompiler.generatePromptPageTempID builds from the render ID.
                byte[] pageBytes = inputStreamFactory.slurp(inStream);
                String promptPageTempID = ReportCompiler.generatePromptPageTempID(m_renderID);
                OutputStream outputStream = tmpStore.create(promptPageTempID, true);
                outputStream.write(pageBytes);
                outputStream.close();
            } else {
                processMht(runResponse.getRunOutput());
            }
        } catch (IOException e) {
            throw new CMException(1152, "IOException processing report output", e);
        } catch (MessagingException e) {
            throw new CMException(1152, "MessagingException processing report output", e);
        } finally {
           // Close failures are swallowed, so they cannot replace the method's result or an
           // exception already in flight.
           if (ostream != null) {
               try {
                   ostream.close();
               } catch (Exception ignored) {
               }
           }
        }
        return 0;        
    }
    
    private void processMht(InputStream runOutput) throws MessagingException, CMException, IOException {
        // The InternetHeaders constructor consumes header lines up to the first blank line. This
        // leaves runOutput at the start of the multipart body, which is where the parser created
        // below has to begin.
        InternetHeaders headers = new InternetHeaders(runOutput);
        // A stream whose header block is empty is rejected with code 1111 before any part is read.
        if (headers == null || !headers.getAllHeaders().hasMoreElements()) {
            throw new CMException(1111, "mht file missing headers");
        }
        String[] mainContentType = headers.getHeader(CONTENT_TYPE);
        // Only the first Content-Type value is checked, and it must contain the text "boundary".
        // For example, multipart/related; boundary="xyz" passes, while text/html fails with code
        // 1111.
        if (mainContentType == null || mainContentType[0] == null || mainContentType[0].equals("") || mainContentType[0].indexOf(BOUNDARY) < 0) {
            throw new CMException(1111, "mht file missing boundary info");
        }
        String boundary = MIMEPartParser.getBoundaryFromContentType(mainContentType[0]);
        // The parser reads from the same runOutput, so it depends on the header read above having
        // already consumed the top-level headers.
        MIMEPartParser parser = new MIMEPartParser(runOutput, boundary);
        int resourcesProcessed = 0;
        while (parser.hasNext()) {
            InputStream partStream = (InputStream) parser.next();
            // Reading each part's headers moves partStream to the start of that part's body, so
            // the decode below sees only body bytes.
            headers = new InternetHeaders(partStream);
            
            if (headers != null) {
                String[] encoding = headers.getHeader(CONTENT_TRANSFER_ENCODING);
                if (encoding != null 
                        && encoding[0] != null 
                        && !encoding[0].equals("")) {
                    encoding = headers.getHeader(CONTENT_TRANSFER_ENCODING);
                } else {
                    // no usable transfer encoding given, fall back to quoted-printable
                    encoding = new String[] { QUOTED_PRINTABLE };
                }
                String location = null;
                String[] locations;
                // The location is trimmed. Any part that has no location, or an empty one, is
                // named DEFAULT_BASEDOC, so several such parts all get the same name.
                if ((locations = headers.getHeader(CONTENT_LOCATION)) != null 
                        && locations[0] != null 
                        && !locations[0].equals("")) {
                    location = locations[0].trim();
                } else {
                    location = DEFAULT_BASEDOC;
                }
                // With no host, each part is read only as far as its headers and then closed, and
                // the counter stays at 0.
                if (this.reportProcessorHost != null) {
                    // MimeUtility.decode wraps the body in a decoder for the given encoding, such
                    // as base64 or quoted-printable. An encoding it does not recognise raises
                    // MessagingException, which reaches the caller as CMException 1152.
                    byte[] partBytes = InputStreamFactory.slurpStream(MimeUtility.decode(partStream, encoding[0]));
                    this.reportProcessorHost.processResource(partBytes, location, encoding[0], pathRoot, fileRoot, 16, -1, -1, -1, -1, -1);
                    resourcesProcessed++;
                } 
            }
            // Each part is closed before the parser moves on to the next boundary.
            partStream.close();
        }
        // Zero processed parts is only logged, at level 2, with the render and store IDs; the
        // method still returns normally.
        if(resourcesProcessed == 0) {
            VM.log(CLASS, 2, String.format("No resources were processed for MHT: RenderID: %s storeId: %s", m_renderID, m_storeID));
        }
 
    }
    
    //
    // IReport implementations
    //
    public int getRenderID() {
        return m_renderID;
    }

    public String getSourcePath() {
        return m_sourcePath;
    }

    public String getGatewayUrl() {
        return m_gatewayUrl;
    }

    public String getDispatcherUrl() {
        return m_dispatcherUrl;
    }

    public String getStoreID() {
        return m_storeID;
    }

    public String getLabel() {
        return m_label;
    }

    public String getDrillParams() {
        return m_drillSignature;
    }

    public int getSourceCode() {
        return sourceCode;
    }
    
    public void setDescription(String description) {
        m_description = description;
    }

    public String getDescription() {
        return m_description;
    }

    /**
     * Returns the same value as getDescription, so setDescription changes both.
     */
    public String getCmPath() {
        return m_description;
    }

    public boolean isBuxReport() {
        return false;
    }

    public int getMaxPages() {
        return 0;
    }
        
    public void setMaxPages(int value) {
        // NOOP;
    }

    public int getPageCount() {
        return 0;
    }

    public IElement getPage(Document doc, int promptControlIdRef) {
        return null;
    }

    public boolean getHasNextPage() {
        return false;
    }

    public void setErrorMsg(String value) {
        m_errorMsg = value;
    }

    public String getErrorMsg() {
        return m_errorMsg;
    }

    public void setTrace(String trace) {
        // NOOP;
    }

    public String getTrace() {
        return null;
    }

    /**
     * This overload ignores its arguments and returns 0; output is handled only by the pageId
     * overload.
     */
    public int processReportOutput(IDocument outputDocuments, IRunResponse runResponse, boolean lastPage, boolean forWidget, IGenericElement widgetEl) throws CMException {
        // NOOP;
        return 0;
    }

    public Document getDocument(int docId) {
        return null;
    }

    public Document getDocument(String storeID) {
        return null;
    }

    public IReportOutputProcessor getReportProcessorHost() {
        return reportProcessorHost;
    }

    public InputStream runReport(String params) throws CMException {
        return null;
    }

    public InputStream nextPage() throws CMException {
        return null;
    }

    public boolean isMemberUniqueNameUsed() {
        return false;
    }

    public boolean compareDrillthroughModelPath(String inModelPath, Hashtable hsTargetsCache) {
        return false;
    }

    /**
     * An empty array rather than null, so callers can iterate the result without a null check.
     */
    public String[] getDrillTargetCMPaths() {
        return new String[0];
    }

    public void setUnsupportedDrillFlag(boolean isUnsupported) {
        // NOOP
    }
    
    public String getBurstValue() {
        return m_burstValue;
    }
}
