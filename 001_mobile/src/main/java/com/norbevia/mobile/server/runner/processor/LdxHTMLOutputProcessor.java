/*
 * Writes one page of a report as an HTML file in temporary storage, then stores that file as the
 * page's HTML resource. generateProgram creates the file, lets reportCompiler.generateHTML fill it
 * and returns its path under the "html" key. compileCommon reads that key and passes the path to
 * storeHTMLResource. Error pages use the base class's HTML variants.
 */
package com.norbevia.mobile.server.runner.processor;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderBuilder;
import com.norbevia.mobile.server.core.ReportResourceHelper;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Locale;

public class LdxHTMLOutputProcessor extends DocumentBasedReportOutputProcessor {

	public LdxHTMLOutputProcessor(ISCRequest request, IRenderRow renderRow,
			C8.PortalItem portalItem, ReportResourceHelper rrHelper,
			boolean isSeparatePages, boolean reloadExtraResources,
			IInputStreamFactory inFact, IConfiguration configuration,
			IC8Configuration c8Configuration, IPersistenceStore tmpStore,
			IMobileDatabase database, IVMWriter dbWriter) {
		super(LdxHTMLOutputProcessor.class, request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact,
				configuration, c8Configuration, tmpStore, database, dbWriter, false);
	}

	protected Hashtable<String, String> generateProgram(IDocument doc, int pageIndex)
			throws CMException {
		String htmlPath;
		PrintStream htmlOut;
		try {
			// The name ends in "_p" plus the page index and ".html", e.g. "_p2.html" for page 2; a
			// negative index leaves out the page part, giving a plain ".html" suffix.
			htmlPath = tmpStore.createTempPath("mob", 
					(pageIndex < 0 ? "" : "_p" + pageIndex) + ".html", "", true);
			// Autoflush is off and text is encoded as UTF-8; a failure to create the path or the
			// stream is logged and rethrown as a CMException.
			htmlOut = new PrintStream(tmpStore.create(htmlPath, true), false, "UTF-8");
		} catch (IOException ex) {			
			String details = "failed to create output file";
			VM.log(CLASS, 3, details, ex);
			throw new CMException(1204, details, ex);
		}

		reportCompiler.generateHTML((Document) doc, htmlOut, pageIndex);
		// Closing flushes the buffered output, so the file is complete before its path is
		// returned.
		htmlOut.close();
		Hashtable<String, String> res = 
			new Hashtable<String, String>();
		res.put("html", htmlPath);
		return res;
	}

	protected void compileCommon(Hashtable<String, String> tmpReportFile, 
			int pageIndex) throws CMException {
		storeHTMLResource(tmpReportFile.get("html"), pageIndex);
	}

	protected void compileSimpleErrorPage1(RenderBuilder aRenderBuilder, 
			int currentPageIndex, Exception ex, Locale locale) throws CMException {
		compileSimpleHTMLErrorPage1(aRenderBuilder, currentPageIndex, ex, locale);
	}

	protected void compileDetailErrorPage2(RenderBuilder aRenderBuilder, 
			int currentPageIndex, Exception ex, Locale locale) throws CMException {
		compileDetailHTMLErrorPage2(aRenderBuilder, currentPageIndex, ex, locale);
	}


	public String getReportOutputType() {
		return "html";
	}
}
