/*
 * Wraps a report that has already run and whose HTML arrives either as one stream or as separate
 * pages, and forwards each non-empty page to an output processor. The public
 * processReportOutput(int, IRunResponse, boolean) chooses the source stream or streams and calls
 * the private overload for each one. That overload reads the bytes and either saves them as prompt
 * HTML in the temporary store or hands them to the host under a numbered wrapper page name.
 * pageCount is the one piece of state those calls build up, and it is what getPageCount reports.
 * The render ID is read from the render row on each request rather than stored.
 */
package com.norbevia.mobile.generator.input.viewer_html;

import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.generator.IReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class ViewerHtmlReport implements IReport 
{
	private final IRenderRow renderRow;
	private final IInputStreamFactory inputStreamFactory;
	private final String sourcePath;
	private final String gatewayUrl;
	private final String dispatcherUrl;
	private final String label;
	private final String drillSignature;
	private final String storeID;
	private final String m_burstValue;
	private final IPersistenceStore tmpStore; //Used for storing the prompt html
	
	private String errorMsg;
	private int sourceCode;
	private String description;
	/**
	 * Counts the pages actually sent to the host. It starts at 0 and is only ever incremented, so
	 * processing the same report again keeps adding to it.
	 */
	private int pageCount;
	
	private final IReportOutputProcessor reportProcessorHost;
	
	
	public ViewerHtmlReport(IRenderRow renderRow,
							IInputStreamFactory inputStreamFactory,
						    String sourcePath, 
						    String gatewayUrl, 
						    String dispatcherUrl, 
						    String storeID,
						    String drillSignature,
						    String burstValue,
						    int sourceCode, 
						    String description,
						    IReportOutputProcessor reportProcessorHost,
						    IPersistenceStore tmpStore) 
	{
		this.renderRow = renderRow;
		this.inputStreamFactory = inputStreamFactory;
		this.sourcePath = sourcePath;
		this.gatewayUrl = gatewayUrl;
		this.dispatcherUrl = dispatcherUrl;
		this.storeID = storeID;
		this.label = null;
		this.drillSignature = drillSignature;
		this.sourceCode = sourceCode;
		this.description = description;
		this.reportProcessorHost = reportProcessorHost;
		m_burstValue = burstValue;
		this.tmpStore = tmpStore;
		this.pageCount = 0;
	}
	
	/**
	 * Returns 0 in every case; failures surface only as CMException from the private overload, and
	 * with no host nothing is read.
	 */
	public int processReportOutput(int type, IRunResponse runResponse, boolean testing) throws CMException {
		if (reportProcessorHost != null) {
        	InputStream inStream = runResponse.getRunOutput();
        	if (inStream != null) {
        		// A single stream is processed with the caller's type, which the private overload
        		// turns into the page name; type 0 gives page number 1.
        		processReportOutput(inStream, type, runResponse);
            } else {
               	// No single output stream; process each page separately
               	int count = runResponse.getPageCount();
               	for (int i = 0; i < count; i++) {
                   inStream = runResponse.getPage(i);
                   // Here the loop index takes the place of type, so pages 0, 1 and 2 become
                   // wrapper pages 1, 2 and 3; a count of 0 or less processes nothing.
                   processReportOutput(inStream, i, runResponse);
               	}
            }
        }
		
        return 0;
    }
	
	/**
	 * type serves as a page index: it builds the page name and is also passed to the host as its
	 * last argument.
	 */
	private void processReportOutput(InputStream inStream, int type, IRunResponse runResponse) throws CMException {
		try {
			// The injected factory reads the whole page into memory. A null or empty result is
			// skipped silently, so it neither reaches the host nor counts as a page.
			byte [] pageBytes = inputStreamFactory.slurp(inStream);
			if (pageBytes != null && pageBytes.length > 0){
				// The prompt check asks the run response, not the page, so every page of one
				// response takes the same branch as long as that flag does not change between
				// calls.
				if (runResponse.getIsPromptPage()){
					// The store key depends only on the render ID, so all prompt pages from one
					// render share one key.
					String id = ReportCompiler.generatePromptPageTempID(renderRow.getIntField(RenderRow.RenderField.RENDERID));
					OutputStream ostream = tmpStore.create(id, true);
					ostream.write(pageBytes);
					ostream.close();
				}else {								
					// Incremented before the hand-off, so the count includes the page even if the
					// host call then throws.
					pageCount++;
					// Math.max(1, type+1) makes page numbers 1-based and never below 1: type 0
					// gives 1, type 4 gives 5, and any type of -1 or less gives 1. Path and file
					// root are passed as null, unlike in the single-file RSVP report.
					reportProcessorHost.processResource(pageBytes, 
							ReportCompiler.generateWrapperPageName(Math.max(1, type+1)), 
							"binary",
							null, 
							null, 
							18, 
							-1, 
							-1, 
							-1, 
							-1, 
							type);
				}
            }
		}
		
		catch (IOException ex){
			// Only IOException is wrapped here; any other exception from the store or the host
			// passes through unchanged.
			throw new CMException(1152, "IOException processing report output", ex);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getCmPath()
	 */
	public String getCmPath() {	return description; }	
	
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getDescription()
	 */
	public String getDescription() { return description; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getDispatcherUrl()
	 */
	public String getDispatcherUrl() { return dispatcherUrl; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getDrillParams()
	 */
	public String getDrillParams() { return drillSignature; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getErrorMsg()
	 */
	public String getErrorMsg() { return errorMsg; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getGatewayUrl()
	 */
	public String getGatewayUrl() { return gatewayUrl; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getHasNextPage()
	 */
	public boolean getHasNextPage() { return false; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getLabel()
	 */
	public String getLabel() { return label; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getMaxPages()
	 */
	public int getMaxPages() { return 0; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getPage(com.norbevia.mobile.generator.Document, int)
	 */
	public IElement getPage(Document lineNumber, int columnNumber) { return null; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getPageCount()
	 */
	public int getPageCount() { return pageCount; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getRenderID()
	 */
	public int getRenderID() { return renderRow.getIntField(RenderRow.RenderField.RENDERID); }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getSourceCode()
	 */
	public int getSourceCode() { return sourceCode; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getSourcePath()
	 */
	public String getSourcePath() { return sourcePath; }
	
	public String getStoreID() { return storeID; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getTrace()
	 */
	public String getTrace() { return null; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#isBuxReport()
	 */
	public boolean isBuxReport() { return false; }

	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#processReportOutput(com.norbevia.mobile.generator.IDocument, com.norbevia.mobile.c8.IRunResponse, boolean, boolean, com.norbevia.mobile.generator.IGenericElement)
	 */
	public int processReportOutput(IDocument doc, IRunResponse runResponse, boolean testing, boolean incremental, IGenericElement elm) throws CMException { 
		// Does nothing and returns 0; only the int-type overload sends output.
		return 0; 
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#setDescription(java.lang.String)
	 */
	public void setDescription(String description) { this.description = description; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#setErrorMsg(java.lang.String)
	 */
	public void setErrorMsg(String msg) { this.errorMsg = msg; }
	
	/**
	 * setMaxPages and setTrace ignore their arguments, so getMaxPages stays 0 and getTrace stays
	 * null.
	 */
	public void setMaxPages(int maxPages) { }
	
	public void setTrace(String trace) { }

	/**
	 * The same host used for page output; when it is null, processReportOutput reads nothing.
	 */
	public IReportOutputProcessor getReportProcessorHost() {
		return reportProcessorHost;
	}
		
	/**
	 * runReport and nextPage return null and getHasNextPage is always false, because pages leave
	 * only through processReportOutput.
	 */
	public InputStream runReport(String runParameters) throws CMException {
		return null;
	}

	public InputStream nextPage() throws CMException {
		return null;
	}

	public boolean isMemberUniqueNameUsed() {
		return false;
	}

	public boolean compareDrillthroughModelPath(String currentModelPath,
			Hashtable modelPaths) {
		return false;
	}

	/**
	 * Returns a fresh empty array, never null.
	 */
	public String[] getDrillTargetCMPaths() {
		return new String[0];
	}

	public void setUnsupportedDrillFlag(boolean hasUnsupported){}
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getBurstValue()
	 */
	public String getBurstValue() {
		// Returned exactly as passed to the constructor; it may be null.
		return this.m_burstValue;
	}

	
}
