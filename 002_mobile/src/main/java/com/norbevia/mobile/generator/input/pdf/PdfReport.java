/*
 * Hands a report run's whole output to the output processor host as one resource named fileRoot
 * plus ".pdf". Unlike MhtReport, it has no prompt-page branch, no MIME splitting and no temporary
 * store. The remaining IReport members return constructor values or fixed defaults.
 */
package com.norbevia.mobile.generator.input.pdf;

import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.generator.IReport;
import com.norbevia.mobile.standardedition.InputStreamFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.mail.MessagingException;
import javax.mail.internet.MimeUtility;

public class PdfReport implements IReport 
{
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
    private final IReportOutputProcessor reportProcessorHost;
    private final String m_burstValue;

    /**
     * Unlike MhtReport, it takes no persistence store or input stream factory, because output is
     * only ever forwarded to the host.
     */
    public PdfReport(int renderID, String sourcePath, String gatewayUrl, String dispatcherUrl, String storeID, String drillSignature, String burstValue, int source, String description, IReportOutputProcessor reportProcessorHost, String pathRoot, String fileRoot) {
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
        m_burstValue = burstValue;
    }

    /**
     * pageId and isValueFormatted are not read, and the result is always 0. Stream and MIME errors
     * are wrapped in CMException 1152, the same mapping MhtReport uses.
     */
    public int processReportOutput(int pageId, IRunResponse runResponse, boolean isValueFormatted) throws CMException {
        try {
            // With no host, the run output is not read at all.
            if ( this.reportProcessorHost != null ) {
                // MimeUtility.decode with "binary" returns the stream without any decoding. The
                // whole PDF is then read into memory before it is handed over.
                byte[] partBytes = InputStreamFactory.slurpStream(MimeUtility.decode(runResponse.getRunOutput(), "binary"));
                // The resource name is built by string concatenation. For example, a fileRoot of
                // "r7" gives "r7.pdf", and a null fileRoot gives "null.pdf".
                this.reportProcessorHost.processResource(partBytes, fileRoot + ".pdf", "binary", pathRoot, fileRoot, 16, -1, -1, -1, -1, -1);
            } 
        } catch (IOException e) {
            throw new CMException(1152, "IOException processing report output", e);
        } catch (MessagingException e) {
            throw new CMException(1152, "MessagingException processing report output", e);
        }
        return 0;        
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
     * Returns the description, the same value getDescription returns.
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
        
    /**
     * The value is discarded, and getMaxPages keeps returning 0.
     */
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
     * An empty array rather than null, so callers can iterate it without a check.
     */
    public String[] getDrillTargetCMPaths() {
        return new String[0];
    }

    
    public void setUnsupportedDrillFlag(boolean isUnsupported) {
        // NOOP
    }
    
    public String getBurstValue() {
        return this.m_burstValue;
    }
}
