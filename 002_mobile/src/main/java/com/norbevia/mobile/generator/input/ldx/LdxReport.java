package com.norbevia.mobile.generator.input.ldx;

import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMPathHelper;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.generator.IDocumentBasedReport;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.standardedition.SEXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import org.xml.sax.SAXException;

/**
 * Report adapter for layout-data XML output (rawXML, layoutDataXML, pagedLayoutDataXML). The
 * output is parsed into the document given at construction, one page element per page; the
 * generators then write that document out. The report registers itself with the compiler, which
 * is where the document and its elements look the report up.
 */
public class LdxReport implements IDocumentBasedReport {

	private final int renderID;
	private final String sourcePath;
	private final String gatewayUrl;
	private final String dispatcherUrl;
	private final String storeID;
	private final String cmPath;
	private final String label;
	private final String drillSignature;
	private final String m_burstValue;
	private final int sourceCode;
	private final ReportCompiler compiler;
	private final IReportOutputProcessor reportProcessorHost;
	private final IDocument document;

	/**
	 * Unlike the fields above, these four may change after construction through their setters.
	 */
	private int maxPages;
	private String description;
	private String errorMsg;
	private String trace;

	public LdxReport(int renderID,
					 String sourcePath,
					 String gatewayUrl,
					 String dispatcherUrl,
					 String storeID,
					 String cmPath,
					 int maxPages,
					 String drillSignature,
					 String burstValue,
					 int sourceCode,
					 String description,
					 ReportCompiler compiler,
					 IReportOutputProcessor reportProcessorHost,
					 IDocument document)
	{
		this.renderID = renderID;
		this.sourcePath = sourcePath;
		this.gatewayUrl = gatewayUrl;
		this.dispatcherUrl = dispatcherUrl;
		this.storeID = storeID;
		this.cmPath = cmPath;
		this.maxPages = maxPages;
		this.drillSignature = drillSignature;
		m_burstValue = burstValue;
		this.sourceCode = sourceCode;
		this.description = description;
		this.compiler = compiler;
		this.reportProcessorHost = reportProcessorHost;
		// Keep all assignments before compiler.setReport(this). The compiler gets this object from
		// there and should find every field set.
		this.document = document;
		// The title is the last step of the source path; a report run by store ID alone has none.
		this.label = (sourcePath == null) ? null : CMPathHelper.splitSourcePath(sourcePath).file;
		// Documents reach their report through the compiler.
		compiler.setReport(this);
	}

	/**
	 * Parses the output into the document and returns the document's page count. A single output
	 * stream takes precedence over per-page output; each page stream is then a document of its
	 * own. Pages beyond a positive maximum are not added.
	 */
	public int processReportOutput(int renderType, IRunResponse runResponse, boolean testing) throws CMException {
		// When a single stream exists, the per-page streams are not read.
		InputStream inStream = runResponse.getRunOutput();
		if (inStream != null) {
			parse(inStream, new LdxSourceHandler(document, true, testing));
		} else {
			// Zero pages leave the document as it was.
			for (int i = 0; i < runResponse.getPageCount(); i++) {
				// Each page stream gets its own handler, and all of them write into the same
				// document.
				parse(runResponse.getPage(i), new LdxSourceHandler(document, true, testing));
			}
		}
		// This counts every page in the document, not only those parsed by this call.
		return getPageCount();
	}

	/**
	 * Parses the output of a widget's report into the given document, under the given element
	 * instead of into pages of its own.
	 */
	public int processReportOutput(IDocument outputDocument, IRunResponse runResponse, boolean testing, boolean preRapidDev, IGenericElement currentElement) throws CMException {
		LdxSourceHandler handler = new LdxSourceHandler(outputDocument, false, testing);
		handler.setCurrentElement(currentElement);
		parse(runResponse.getRunOutput(), handler);
		// The count is that of outputDocument, not of this report's own document.
		return outputDocument.getPageCount();
	}

	private void parse(InputStream inStream, LdxSourceHandler handler) throws CMException {
		try {
			new SEXmlParser().parse(inStream, handler);
		}
		catch (SAXException ex) {
			// Both parse failures become CMException 1152 with the cause kept, while unchecked
			// exceptions pass through.
			throw new CMException(1152, "SAXException processing report output", ex);
		}
		catch (IOException ex) {
			throw new CMException(1152, "IOException processing report output", ex);
		}
	}

	public IDocument getDocument() { return document; }

	/**
	 * Runs a widget's report for the current widget and widget page.
	 */
	public InputStream runReport(String storeID) throws CMException {
		// This uses the storeID argument, not the field. Widget and widget page are read from the
		// document when called.
		return compiler.runReport(storeID, renderID, document.getCurrentWidget(), document.getCurrentWidgetPage());
	}

	/**
	 * Fetches the next page of the current widget's report.
	 */
	public InputStream nextPage() throws CMException {
		return compiler.nextPage(document.getCurrentWidget(), document.getCurrentWidgetPage());
	}

	/**
	 * This reads from the given doc, not from this report's document.
	 */
	public IElement getPage(Document doc, int pageNumber) { return doc.getPageElement(pageNumber); }

	public int getPageCount() { return document.getPageCount(); }

	public boolean getHasNextPage() { return document.getHasNextPage(); }

	public boolean isBuxReport() { return document.isBuxReport(); }

	public boolean isMemberUniqueNameUsed() { return document.isMemberUniqueNameUsed(); }

	public boolean compareDrillthroughModelPath(String sModelPath, Hashtable drillthroughModels) {
		return document.compareDrillthroughModelPath(sModelPath, drillthroughModels);
	}

	public void setUnsupportedDrillFlag(boolean unsupported) { document.setUnsupportedDrillFlag(unsupported); }

	public String[] getDrillTargetCMPaths() {
		// The Hashtable serves as a set, so duplicate paths collapse to one key. The array has no
		// set order and is empty when there are no paths.
		Hashtable paths = new Hashtable();
		document.getDrillTargetCMPaths(paths);
		return (String[]) paths.keySet().toArray(new String[0]);
	}

	public String getLabel() { return label; }

	public String getGatewayUrl() { return gatewayUrl; }

	public String getDispatcherUrl() { return dispatcherUrl; }

	public String getCmPath() { return cmPath; }

	public int getRenderID() { return renderID; }

	public String getStoreID() { return storeID; }

	public String getDescription() { return description; }

	public void setDescription(String description) { this.description = description; }

	public int getMaxPages() { return maxPages; }

	public void setMaxPages(int maxPages) { this.maxPages = maxPages; }

	public String getTrace() { return trace; }

	public void setTrace(String trace) { this.trace = trace; }

	public String getErrorMsg() { return errorMsg; }

	public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }

	/**
	 * Returns the drill signature given at construction.
	 */
	public String getDrillParams() { return drillSignature; }

	public String getSourcePath() { return sourcePath; }

	public int getSourceCode() { return sourceCode; }

	public IReportOutputProcessor getReportProcessorHost() { return reportProcessorHost; }

	public String getBurstValue() { return m_burstValue; }
}
