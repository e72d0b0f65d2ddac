/*
 * Produces HTML and VM output from the same report by driving an LdxHTMLOutputProcessor and an
 * LdxVMOutputProcessor side by side, both built with this processor's arguments. Each page's
 * document must be a MultiDocument: its "html" part goes to the HTML delegate and its "vm" part to
 * the VM delegate. The two resulting paths are merged into one map, which both delegates'
 * compileCommon then read by their own key. Error pages, the report compiler and the output type
 * mask are passed on to both delegates, so their state follows this processor's.
 */
package com.norbevia.mobile.server.runner.processor;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.generator.MultiDocument;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderBuilder;
import com.norbevia.mobile.server.core.ReportResourceHelper;
import com.norbevia.mobile.vm.IVMWriter;

import java.util.Hashtable;
import java.util.Locale;

public class LDXMutliOutputProcessor extends DocumentBasedReportOutputProcessor {
	/**
	 * Delegates created in the constructor; they receive the generate, compile and error-page
	 * calls, the HTML one first.
	 */
	LdxHTMLOutputProcessor m_ldxHtmlProcessor;
	LdxVMOutputProcessor m_ldxVmProcessor;

	public LDXMutliOutputProcessor(final ISCRequest request, IRenderRow renderRow,
			C8.PortalItem portalItem, ReportResourceHelper rrHelper,
			boolean isSeparatePages, boolean reloadExtraResources,
			IInputStreamFactory inFact, IConfiguration configuration,
			IC8Configuration c8Configuration, IPersistenceStore tmpStore,
			IMobileDatabase database, IVMWriter dbWriter) {
		// isActiveReport is false here and for both delegates.
		super(LDXMutliOutputProcessor.class, request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact,
				configuration, c8Configuration, tmpStore, database, dbWriter, false);
		m_ldxHtmlProcessor = new LdxHTMLOutputProcessor(request, renderRow, 
				portalItem, rrHelper, isSeparatePages, reloadExtraResources,
				inFact, configuration, c8Configuration, tmpStore, database, dbWriter);
		m_ldxVmProcessor = new LdxVMOutputProcessor(request, renderRow, 
				portalItem, rrHelper, isSeparatePages, reloadExtraResources,
				inFact, configuration, c8Configuration, tmpStore, database, dbWriter);
	}
	

	protected Hashtable<String, String> generateProgram(IDocument doc, int pageIndex)
	throws CMException {
		// Each delegate writes only its own file and returns a one-entry map; taking "html" and
		// "vm" from them gives one map holding both paths.
		Hashtable<String, String> htmlRes = m_ldxHtmlProcessor.generateProgram(getHTMLDocument(doc), pageIndex);
		Hashtable<String, String> vmRes = m_ldxVmProcessor.generateProgram(getVMDocument(doc), pageIndex);
		Hashtable<String, String> res = new Hashtable<String, String>();
		res.put("html", htmlRes.get("html"));
		res.put("vm", vmRes.get("vm"));
		return res;
	}

	protected void compileCommon(Hashtable<String, String> tmpReportFile, 
			int pageIndex) throws CMException {
		// Both delegates get the same map; each looks up only its own key.
		m_ldxHtmlProcessor.compileCommon(tmpReportFile, pageIndex);
		m_ldxVmProcessor.compileCommon(tmpReportFile, pageIndex);
	}
	private Document getVMDocument(IDocument doc) {
		// Throws ClassCastException if doc is not a MultiDocument.
		return ((MultiDocument) doc).getDocument("vm");
	}

	private Document getHTMLDocument(IDocument doc) {
		return ((MultiDocument) doc).getDocument("html");
	}

	protected void compileSimpleErrorPage1(RenderBuilder aRenderBuilder, 
			int currentPageIndex, Exception ex, Locale locale) throws CMException {
		 m_ldxHtmlProcessor.compileSimpleErrorPage1(aRenderBuilder, currentPageIndex, ex, locale);
		 m_ldxVmProcessor.compileSimpleErrorPage1(aRenderBuilder, currentPageIndex, ex, locale);
	}

	protected void compileDetailErrorPage2(RenderBuilder aRenderBuilder, 
			int currentPageIndex, Exception ex, Locale locale) throws CMException {
		m_ldxHtmlProcessor.compileDetailErrorPage2(aRenderBuilder, currentPageIndex, ex, locale);
		m_ldxVmProcessor.compileDetailErrorPage2(aRenderBuilder, currentPageIndex, ex, locale);
	}


	public String getReportOutputType() {
		return null;
	}

	/**
	 * Each delegate is given the same compiler through setReportCompilerImpl, so their
	 * generateHTML and generateVM calls run on the compiler this processor holds.
	 */
	public void setReportCompiler(ReportCompiler compiler) {
		super.setReportCompiler(compiler);
		m_ldxHtmlProcessor.setReportCompilerImpl(compiler);
		m_ldxVmProcessor.setReportCompilerImpl(compiler);
	}
	
	public void setOutputTypeMask(int outputTypeMask) {
		super.setOutputTypeMask(outputTypeMask);
		m_ldxHtmlProcessor.setOutputTypeMask(outputTypeMask);
		m_ldxVmProcessor.setOutputTypeMask(outputTypeMask);
	}
	
	
}
