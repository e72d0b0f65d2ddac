/*
 * Writes one page of a report as a VM source file in temporary storage, assembles it in memory and
 * copies the result into dbWriter, keeping the render row's status current. generateProgram writes
 * the file and returns its path under the "vm" key. compileCommon records that path on the render
 * row, marks the render in progress, assembles the program, makes thumbnails for page 0 and copies
 * the program out. The two error-page methods build VM source with the base class's builders,
 * write it the same way and send it through compileCommon, so error pages are stored like ordinary
 * pages.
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
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IDocument;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderBuilder;
import com.norbevia.mobile.server.core.ReportResourceHelper;
import com.norbevia.mobile.vm.IVMWriter;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMMemDatabase;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Hashtable;
import java.util.Locale;

public class LdxVMOutputProcessor extends DocumentBasedReportOutputProcessor {
	
	public LdxVMOutputProcessor(ISCRequest request, IRenderRow renderRow,
			C8.PortalItem portalItem, ReportResourceHelper rrHelper,
			boolean isSeparatePages, boolean reloadExtraResources,
			IInputStreamFactory inFact, IConfiguration configuration,
			IC8Configuration c8Configuration, IPersistenceStore tmpStore,
			IMobileDatabase database, IVMWriter dbWriter) {
		super(LdxVMOutputProcessor.class, request, renderRow, portalItem, rrHelper, isSeparatePages, reloadExtraResources, inFact,
				configuration, c8Configuration, tmpStore, database, dbWriter, false);
	}
		
	protected Hashtable<String, String> generateProgram(IDocument doc, int pageIndex)
	throws CMException {
		String vmPath;
		PrintStream vmOut;
		try {
			// Same naming as for HTML: "_p" plus the index and ".vm", with no page part for a
			// negative index.
			vmPath = tmpStore.createTempPath("mob", 
					(pageIndex < 0 ? "" : "_p" + pageIndex) + ".vm", "", true);
			vmOut = new PrintStream(tmpStore.create(vmPath, true), false, "UTF-8");
		} catch (IOException ex) {			
			String details = "failed to create output file";
			VM.log(CLASS, 3, details, ex);
			throw new CMException(1204, details, ex);
		}

		reportCompiler.generateVM((Document) doc, vmOut, pageIndex);
		vmOut.close();
		Hashtable<String, String> res = 
			new Hashtable<String, String>();
		res.put("vm", vmPath);
		return res;
	}

	protected void compileCommon(Hashtable<String, String> tmpReportFile, 
			int pageIndex) throws CMException {
		String tempPath = tmpReportFile.get("vm");
		
		/*
		 * Set report to in-progress state
		 */
		
		renderRow.setField(RenderRow.RenderField.TMP_FILE, tempPath);
		
		try {
			// Only renders not shown in the inbox have their stored row set to INPROGRESS; the
			// update row carries just the status and the render ID.
			if (!renderRow.showInInbox())
				database.updateRenderRow(new RenderRow()
						.setField(RenderRow.RenderField.STATUS, RenderState.INPROGRESS.getCode())
						.setField(RenderRow.RenderField.RENDERID, renderRow.getIntField(RenderRow.RenderField.RENDERID)));

			// Assembly goes into an in-memory VMMemDatabase first, so thumbnails can be made from
			// it before it is copied to dbWriter.
			VMMemDatabase memWriter = new VMMemDatabase();
			reportCompiler.assembleProgram(tempPath, memWriter);
	
			// Thumbnails are made only for the first page.
			if (pageIndex == 0) {
				generateThumbs(pageIndex, memWriter);
			}
			
			copyTo(memWriter, dbWriter, pageIndex);
		}
		catch(CMException cme)
		{
			// On a CMException the render is set to ERROR both on the row in memory and in the
			// database, whatever showInInbox returns, and the exception is rethrown.
			renderRow.setField(RenderRow.RenderField.STATUS, RenderState.ERROR.getCode());
			database.updateRenderRow(new RenderRow()
					.setField(RenderRow.RenderField.STATUS, RenderState.ERROR.getCode())
					.setField(RenderRow.RenderField.RENDERID, renderRow.getIntField(RenderRow.RenderField.RENDERID)));
			throw cme;
		}
	}

	protected void compileSimpleErrorPage1(RenderBuilder aRenderBuilder, 
			int currentPageIndex, Exception ex, Locale locale) throws CMException {
		int pageIndexForErrorPage1 = currentPageIndex;
		// The simple error page takes the current page's index, and the page count given to the
		// builder is one more, e.g. index 4 gives count 5.
		int pageCountForErrorPage1 = pageIndexForErrorPage1 + 1;
		String vmSource = buildSimpleErrorRender(aRenderBuilder, "vm", 
				pageCountForErrorPage1, ex, locale);
		String vmPath;
		try {
			vmPath = tmpStore.createTempPath("mob", 
					(pageIndexForErrorPage1 < 0 ? "" : "_p" + pageIndexForErrorPage1) 
					+ ".vm", "", true);
			Writer vmWriter = new OutputStreamWriter(tmpStore.create(vmPath, true), "UTF-8");
			vmWriter.write(vmSource);
			vmWriter.close();
		} catch(Exception ex2) {
			String details = "failed to write temporary file";
			VM.log(CLASS, 3, details, ex2);
			throw new CMException(1204, details, ex2);
		}

		Hashtable<String, String> path = 
			new Hashtable<String, String>();
		path.put("vm", vmPath);
		compileCommon(path, pageIndexForErrorPage1);
	}

	protected void compileDetailErrorPage2(RenderBuilder aRenderBuilder, 
			int currentPageIndex, Exception ex, Locale locale) throws CMException {
		// The detailed error page sits one page after the current one: current index 4 gives index
		// 5 and count 6.
		int pageIndexForErrorPage2 = currentPageIndex + 1;
		int pageCountForErrorPage2 = pageIndexForErrorPage2 + 1;
		String vmSource = buildDetailErrorRender(aRenderBuilder, "vm", 
				pageCountForErrorPage2, ex, locale);
		String vmPath;
		try {
			vmPath = tmpStore.createTempPath("mob", 
					(pageIndexForErrorPage2 < 0 ? "" : "_p" + pageIndexForErrorPage2) 
					+ ".vm", "", true);
			Writer vmWriter = new OutputStreamWriter(tmpStore.create(vmPath, true), "UTF-8");
			vmWriter.write(vmSource);
			vmWriter.close();
		} catch(Exception ex2) {
			String details = "failed to write temporary file";
			VM.log(CLASS, 3, details, ex2);
			throw new CMException(1204, details, ex2);
		}

		Hashtable<String, String> path = 
			new Hashtable<String, String>();
		path.put("vm", vmPath);
		compileCommon(path, pageIndexForErrorPage2);
		// Extra resources are generated for the new page count after the error page has been
		// compiled.
		generateExtraResourceForReportPage(pageCountForErrorPage2);
	}


	public String getReportOutputType() {
		return "vm";
	}
}
