/*
 * Wraps one report that has already run and whose output is a single HTML stream, so it can be
 * passed to an output processor as one file. The constructor fixes the identifying values (render
 * ID, paths, URLs, store ID, drill signature and burst value). processReportOutput(int,
 * IRunResponse, boolean) is the only method that acts: it reads the run output into bytes and
 * passes them to the host as fileRoot plus ".html" under pathRoot. Most other IReport members
 * return fixed empty values (null, 0, false or an empty array). The CM path and description
 * accessors both read the one mutable description field, so setDescription changes both.
 */
package com.norbevia.mobile.generator.input.rsvp_html;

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

public class RsvpHtmlReport implements IReport 
{
	private final int renderID;
	private final String sourcePath;
	private final String gatewayUrl;
	private final String dispatcherUrl;
	/**
	 * Always null: the constructor sets it to null and it is final, so getLabel never returns
	 * anything else.
	 */
	private final String label;
	private final String drillSignature;
	private final String storeID;
	private final String m_burstValue;
	
	/**
	 * errorMsg and description change only through their setters; sourceCode, pathRoot and
	 * fileRoot are set once in the constructor and never reassigned in this class.
	 */
	private String errorMsg;
	private int sourceCode;
	private String description;
	private String pathRoot;
	private String fileRoot;
	
	private final IReportOutputProcessor reportProcessorHost;
	
	
	/**
	 * No argument is checked. A null reportProcessorHost makes processReportOutput read nothing
	 * and still return 0, and a null fileRoot names the output "null.html" through string
	 * concatenation.
	 */
	public RsvpHtmlReport(int renderID, 
						  String sourcePath, 
						  String gatewayUrl, 
						  String dispatcherUrl, 
						  String storeID,
						  String drillSignature,
						  String burstValue,
						  int sourceCode, 
						  String description,
						  IReportOutputProcessor reportProcessorHost, 
						  String pathRoot, 
						  String fileRoot) 
	{
		this.renderID = renderID;
		this.sourcePath = sourcePath;
		this.gatewayUrl = gatewayUrl;
		this.dispatcherUrl = dispatcherUrl;
		this.storeID = storeID;
		this.label = null;
		this.drillSignature = drillSignature;
		this.sourceCode = sourceCode;
		this.description = description;
		this.pathRoot = pathRoot;
		this.fileRoot = fileRoot;
		this.reportProcessorHost = reportProcessorHost;
		this.m_burstValue = burstValue;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#processReportOutput(int, com.norbevia.mobile.c8.IRunResponse, boolean)
	 */
	public int processReportOutput(int type, IRunResponse runResponse, boolean testing) throws CMException 
	{
		try {
			// With no host there is nowhere to send the bytes, so the run response is not read at
			// all.
			if (reportProcessorHost != null){				
				// MimeUtility.decode with the "binary" encoding returns the stream unchanged, so
				// these are the raw run output bytes; slurpStream reads the stream fully, so the
				// whole HTML page is held in memory at once.
				byte[] image = InputStreamFactory.slurpStream(MimeUtility.decode(runResponse.getRunOutput(), "binary"));
				
				// The file name is fileRoot plus ".html", so fileRoot "r42" gives "r42.html".
				// pathRoot and fileRoot are also passed through so the host can place the file,
				// and the caller's type goes through unchanged as the last argument.
				reportProcessorHost.processResource(image, fileRoot + ".html", "binary", pathRoot, fileRoot, 19, -1, -1, -1, -1, type);
			}
			return 0;
		}
		catch (IOException ex){
			// Both read failures are wrapped in CMException with the same code and differ only in
			// message, so callers see one exception type whichever step failed.
			throw new CMException(1152, "IOException processing report output", ex);
		}
		catch (MessagingException ex2){
			throw new CMException(1152, "MessagingException processing report output", ex2);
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
	
	/**
	 * Both getDocument overloads return null: this report builds no Document, and its output
	 * leaves only through processReportOutput.
	 */
	public Document getDocument(int renderNumber) { return null; }
	
	public Document getDocument(String rsvpString) { return null; }
	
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
	public int getPageCount() { return 0; }
	
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getRenderID()
	 */
	public int getRenderID() { return renderID; }
		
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
		// The document-building overload does nothing and returns 0; only the int-type overload
		// above sends output.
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
	 * setMaxPages and setTrace ignore their arguments, which keeps getMaxPages at 0 and getTrace
	 * at null.
	 */
	public void setMaxPages(int maxPages) { }
	
	public void setTrace(String trace) { }

	/**
	 * Exposes the same host that processReportOutput writes to; it may be null.
	 */
	public IReportOutputProcessor getReportProcessorHost() {
		return reportProcessorHost;
	}

	/**
	 * runReport and nextPage return null streams, and getHasNextPage is always false, so there is
	 * no further page to ask for.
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
	 * Returns a fresh empty array rather than null, so callers can loop over it without a null
	 * check.
	 */
	public String[] getDrillTargetCMPaths() {
		return new String[0];
	}
	public void setUnsupportedDrillFlag(boolean hasUnsupported){}
	/* (non-Javadoc)
	 * @see com.norbevia.mobile.generator.IReport#getBurstValue()
	 */
	public String getBurstValue() {
		// Returned exactly as given to the constructor; it may be null.
		return this.m_burstValue;
	}


}
