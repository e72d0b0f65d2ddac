/*
 * Processes an active report saved output through the same report output pipeline used for live
 * runs, with no new report run. process builds a ReportCompiler and a report output processor from
 * the factory, then feeds the saved output's stream through a stub run response that reports one
 * page. The base document is the MHT report default, and the store ID is taken from the saved
 * output.
 */
package com.norbevia.mobile.server.savedOutput.processor;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IPageResponse;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.SavedOutput;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.generator.input.mht.MhtReport;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.factory.ReportOutputProcessorFactory;

import java.io.InputStream;

public class ActiveReportSavedOutputProcessor extends SavedOutputProcessor {
	
	public ActiveReportSavedOutputProcessor(IMobileDatabase database, IInputStreamFactory inputStreamFactory, 
			IConfiguration scConfiguration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, 
			C8.PortalItem item, SavedOutput savedOutput, ISCRequest request) throws CMException {
		super(database, inputStreamFactory, scConfiguration, c8Configuration, tmpStore, item, savedOutput, request);
	}

	@Override
	public String getBaseDoc() {		
		return MhtReport.DEFAULT_BASEDOC;
	}

	@Override
	public String getStoreID() {
		return savedOutput.getStoreID();
	}

	@Override
	public int process(ISCRequest request, IRenderRow renderRow) throws Exception {
		final String fileName = "MHT";		
		// The compiler is named "MHT" and caps images at the MAX_IMAGE_SIZE setting, which
		// defaults to 150000 when the setting is absent.
		ReportCompiler compiler = new ReportCompiler(fileName, item.defaultName, item.itemType, inputStreamFactory, 
				tmpStore, request.extractCookies(), null, null, scConfiguration.getInt("MAX_IMAGE_SIZE", 150000), 
				false, c8Configuration.getC8DispatcherUrl(), c8Configuration.getTempDirectory());
		IReportOutputProcessor op = ReportOutputProcessorFactory.getInstance().createReportOutputProcessor(null, 
				request, renderRow, item, null, false, false, inputStreamFactory, scConfiguration, c8Configuration, 
				tmpStore, database, null, request.extractCookies(), true);
		op.setReportCompiler(compiler);
		
		final InputStream runOutput = savedOutput.getInputStream();
		// The anonymous run response exposes only the saved output stream and fixes the answers:
		// one page, never a prompt page, output never dropped, and no per-page streams or temp
		// file. Its setters ignore their arguments, so nothing the processor sets on it is kept.
		op.processReportOutput(1, new IRunResponse() {
			
			@Override
			public InputStream getRunOutput() {
				return runOutput;
			}
			
			@Override
			public void setRunOutput(InputStream runOutput) {			
			}
			
			@Override
			public boolean getIsPromptPage() {
				return false;
			}
			
			@Override
			public void setIsPromptPage(boolean isPromptPage) {
			}
			
			@Override
			public void setOutputDropped(boolean outputDropped) {
			}
			
			@Override
			public boolean getOutputDropped() {
				return false;
			}
			
			@Override
			public void addPagedResponse(IPageResponse runOut) {
			}
			
			@Override
			public int getPageCount() {
				return 1;
			}
			
			@Override
			public InputStream getPage(int page) {
				return null;
			}
			
			@Override
			public void setBuxTempFile(String tempFile) {				
			}
			
			@Override
			public String getBuxTempFile() {
				return null;
			}
		}, new int[0], null, null, 1, null, false);
		
		// The count is fixed at 1, whatever the stream holds.
		return 1; // pageCount
	}		
}
