/*
 * Turns a report produced by the base processor's run into per-page output through two hooks that
 * subclasses fill in. processReportOutput lets the superclass run the report and reads the report
 * from reportCompiler. It throws a CMException if the report carries an error message, and
 * otherwise hands the report to compileReportOutput. That method calls generateProgram to write a
 * page's source to temporary files, then calls compileCommon with the returned map of paths. It
 * does this for the requested page alone or for each page in turn; the map's keys ("html", "vm" in
 * this package) tie the two hooks together.
 */
package com.norbevia.mobile.server.runner.processor;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.generator.IDocumentBasedReport;
import com.norbevia.mobile.generator.IReport;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.ReportResourceHelper;
import com.norbevia.mobile.standardedition.RDSErrorSimplifier;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.mobile.vm.VM;

import java.util.Hashtable;

public abstract class DocumentBasedReportOutputProcessor extends BaseReportOutputProcessor {

	public DocumentBasedReportOutputProcessor(Class clazz, final ISCRequest request, 
			IRenderRow renderRow,
			C8.PortalItem portalItem, ReportResourceHelper rrHelper,
			boolean isSeparatePages, boolean reloadExtraResources,
			IInputStreamFactory inFact, IConfiguration configuration,
			IC8Configuration c8Configuration, IPersistenceStore tmpStore,
			IMobileDatabase database, IVMWriter dbWriter, boolean isActiveReport) {
		super(clazz, request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact,
				configuration, c8Configuration, tmpStore, database, dbWriter, isActiveReport);
	}

	/**
	 * The report is read from reportCompiler only after the superclass call returns, so that call
	 * has to come first.
	 */
	public void processReportOutput(int pageIndex, final IRunResponse runResponse,
			int[] targetUserIDs, C8Connection c8Connection,
                                    String prompts, int maxPages,
			String buxRootTempFilename, boolean isBuxDashboard) throws CMException {
		super.processReportOutput(pageIndex, runResponse, targetUserIDs, c8Connection, prompts, maxPages,
				buxRootTempFilename, isBuxDashboard);
		IReport report = reportCompiler.getReport();
		// A report with at least one page marks the compiler as having a next page; a zero-page
		// report skips this and the compilation below.
		if (report != null && report.getPageCount() > 0)
			reportCompiler.setHasNextPage();

		if (report.getErrorMsg() != null) {			
	        // The log message and the exception text both append the simplified trace lines,
	        // joined by newlines, to the error message; the exception also takes the code
	        // extracted from that message as its argument.
	        String msg = "Received error from RDS server: '" + report.getErrorMsg() + CMStringHelper.join(RDSErrorSimplifier.simplifyTrace(report.getTrace()), "\n") + "'";
	        VM.log(CLASS, 3, msg);
	        throw new CMException(1152, new String[] {CMStringHelper.extractErrorCode(report.getErrorMsg())}, (report.getErrorMsg() + CMStringHelper.join(RDSErrorSimplifier.simplifyTrace(report.getTrace()), "\n")));
		}

		if (report.getPageCount() > 0) {
			compileReportOutput((IDocumentBasedReport)report, pageIndex, targetUserIDs);
		}		
	}
	
	/**
	 * Writes the source for one page of doc and returns a map from output kind to the temporary
	 * path written; compileCommon receives this map unchanged.
	 */
	abstract protected Hashtable<String, String> generateProgram(IDocument doc, int pageIndex)
			throws CMException;

	protected void compileReportOutput(IDocumentBasedReport report, 
			int pageIndex, int[] targetUserIDs) throws CMException {
		// With separate pages only pageIndex is handled; otherwise pageIndex is ignored and pages
		// 0 to getPageCount()-1 are each generated and compiled in order, e.g. a three-page report
		// gives calls for 0, 1 and 2.
		if (isSeparatePages()) {
			Hashtable<String, String> tmpReportPath = generateProgram(
					report.getDocument(), pageIndex);
			compileCommon(tmpReportPath, pageIndex);
		} else {
			for (int i = 0; i < report.getPageCount(); i++) {
				Hashtable<String, String> tmpReportPath = generateProgram(
						report.getDocument(), i);
				compileCommon(tmpReportPath, i);
			}
		}
		// Generators are reset once, after all pages are done, not after each page.
		reportCompiler.resetGenerators(null, null);
	}

	abstract protected void compileCommon(Hashtable<String, String> tmpReportFile, 
			int pageIndex) throws CMException;
}
