/*
 * Runs regular reports page by page. The constructors hand their arguments to ReportRunner and
 * keep cookies and, for drill runs, drill parameters and state data. initWithReportParameters
 * chooses an output processor and default input from the output type mask. It then obtains a
 * report runner service and wires a new ReportCompiler to both. runReportPage runs one page,
 * records on renderRow whether it was a prompt page, and passes the response to the installed
 * output processor. initWithReportParameters must therefore be called before runReportPage.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.c8.IReportOutputProcessor;
import com.norbevia.mobile.c8.IRunResponse;
import com.norbevia.mobile.c8.MemoPartManager;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.compiler.ReportCompiler;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderManager;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.drill.IDrillUpDownParam;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.ReportResourceHelper;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.factory.C8ReportRunnerServiceFactory;
import com.norbevia.mobile.server.factory.ReportOutputProcessorFactory;

import java.util.Hashtable;

public class RegularReportRunner extends ReportRunner {
	/**
	 * Set only by the drill constructor and otherwise null; passed to the service factory in
	 * initWithReportParameters.
	 */
	private IDrillUpDownParam m_drillUpDownParams;
	/**
	 * Set only by the drill constructor and otherwise null; passed to the service factory
	 * alongside the drill parameters.
	 */
	private String m_stateData;

	/**
	 * Unpacks a RunProperties bundle into the deprecated constructor, so both paths set up the
	 * runner identically.
	 */
	public RegularReportRunner(RunProperties runProperties) throws CMException {
		this(runProperties.CLASS, runProperties.request, runProperties.renderRow, runProperties.portalItem, runProperties.session, runProperties.c8Connection, runProperties.passport, runProperties.inFact,
				runProperties.database, runProperties.c8Configuration, runProperties.tmpStore, runProperties.configuration, runProperties.cookies, runProperties.reportManager, runProperties.prompts,
				runProperties.isSeparatePages, runProperties.renderWatcher);
	}

	@Deprecated
	protected RegularReportRunner(Class CLASS, ISCRequest request, IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session, C8Connection c8Connection, String passport, IInputStreamFactory inFact,
			IMobileDatabase database, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, Hashtable cookies, SCReportManager reportManager, String prompts,
			boolean isSeparatePages, RenderWatcher renderWatcher) throws CMException {

		// A null CLASS falls back to RegularReportRunner.class; the slot after database is always
		// passed as null.
		super((CLASS == null) ? RegularReportRunner.class : CLASS, //
				request, //
				renderRow, //
				portalItem, //
				session, //
				c8Connection, //
				passport, //
				inFact, //
				database, //
				null, //
				c8Configuration, //
				tmpStore, //
				configuration, //
				reportManager, //
				prompts, //
				isSeparatePages, //
				renderWatcher);

		// Assigned after super, since Java requires the superclass call first; the service factory
		// and every output processor later read this field.
		this.cookies = cookies;
	}

	protected RegularReportRunner(Class CLASS, ISCRequest request, IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session, C8Connection c8Connection, String passport, IInputStreamFactory inFact,
			IMobileDatabase database, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, Hashtable cookies, SCReportManager reportManager, String prompts,
			boolean isSeparatePages, boolean ignoreOptionalPrompt, RenderWatcher renderWatcher) throws CMException {
		super((CLASS == null) ? RegularReportRunner.class : CLASS, //
				request, //
				renderRow, //
				portalItem, //
				session, //
				c8Connection, //
				passport, //
				inFact, //
				database, //
				null, //
				c8Configuration, //
				tmpStore, //
				configuration, //
				reportManager, //
				prompts, //
				isSeparatePages, //
				renderWatcher);

		this.cookies = cookies;
	}

	/**
	 * Constructor for drill runs: isSeparatePages is always passed as true here, and the drill
	 * parameters and state data are stored for the service factory.
	 */
	protected RegularReportRunner(Class CLASS, ISCRequest request, IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session, C8Connection c8Connection, String passport, IInputStreamFactory inFact,
			IMobileDatabase database, IDrillUpDownParam drillUpDownParams, String stateData, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, Hashtable cookies,
			SCReportManager reportManager, String prompts, RenderWatcher renderWatcher) throws CMException {

		super((CLASS == null) ? RegularReportRunner.class : CLASS, //
				request, //
				renderRow, //
				portalItem, //
				session, //
				c8Connection, //
				passport, //
				inFact, //
				database, //
				null, //
				c8Configuration, //
				tmpStore, //
				configuration, //
				reportManager, //
				prompts, //
				true, //
				renderWatcher);

		this.cookies = cookies;
		this.m_drillUpDownParams = drillUpDownParams;
		this.m_stateData = stateData;
	}

	/**
	 * Chooses the processor in strict precedence. DB output comes first and uses the full
	 * processor if CCSHTML or CCSHTMLI is also set, otherwise the LDX DB processor. Next is viewer
	 * or active-report HTML: item type 57 gets MHT with the active-report processor, and any other
	 * type gets VIEWER_HTML with the viewer processor. CCSHTML or CCSHTMLI alone comes last. For
	 * example, DB plus CCSHTML gives "cms", "pagedLayoutDataXML" and the full processor.
	 * VIEWERHTML alone on a non-57 item gives "viewer" and "VIEWER_HTML".
	 */
	public void initWithReportParameters(IC8ReportRunnerService service, int outputTypeMask, boolean forceCMS) {
		String runnerServiceType;

		// One helper instance, built from the shared dbWriter and maxPages, is handed to whichever
		// processor is created.
		ReportResourceHelper rrHelper = new ReportResourceHelper(dbWriter, c8Configuration, tmpStore, database, maxPages);

		// Create a suitable output processor depending on the target output
		if (OutputTypeManager.getInstance().isOutputEnabled(outputTypeMask, RenderManager.PageOutputType.DB)) {
			runnerServiceType = "cms";
			defaultInput = "pagedLayoutDataXML";
			if (OutputTypeManager.getInstance().isOutputEnabled(outputTypeMask, RenderManager.PageOutputType.CCSHTML)
					|| OutputTypeManager.getInstance().isOutputEnabled(outputTypeMask, RenderManager.PageOutputType.CCSHTMLI)) {
				IReportOutputProcessor reportOutputProcessor = ReportOutputProcessorFactory.getInstance()
						.createFullReportOutputProcessor(request, renderRow, getPortalItem(), rrHelper, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration, tmpStore, database,
								dbWriter, cookies);
				setReportOutputProcessor(reportOutputProcessor);
			} else {
				IReportOutputProcessor reportOutputProcessor = ReportOutputProcessorFactory.getInstance()
						.createLDXDBOutputProcessor(request, renderRow, getPortalItem(), rrHelper, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration, tmpStore, database,
								dbWriter, cookies);
				setReportOutputProcessor(reportOutputProcessor);
			}
		} else if (OutputTypeManager.getInstance().isOutputEnabled(outputTypeMask, RenderManager.PageOutputType.VIEWERHTML)
				|| OutputTypeManager.getInstance().isOutputEnabled(outputTypeMask, RenderManager.PageOutputType.ACTIVEREPORTHTML)) {
			// Viewer output (MHT for active reports)
			runnerServiceType = "viewer";
			IReportOutputProcessor reportOutputProcessor = null;
			if (getPortalItem().itemType == 57) {
				defaultInput = "MHT";
				reportOutputProcessor = ReportOutputProcessorFactory.getInstance().createActiveReportOutputProcessor(request, renderRow, getPortalItem(), rrHelper, isSeparatePages, reloadExtraResources, inFact,
						configuration, c8Configuration, tmpStore, database, dbWriter, cookies);
			} else {
				defaultInput = "VIEWER_HTML";
				reportOutputProcessor = ReportOutputProcessorFactory.getInstance().createViewerReportOutputProcessor(request, renderRow, getPortalItem(), rrHelper, isSeparatePages, reloadExtraResources,
						inFact, configuration, c8Configuration, tmpStore, database, dbWriter, cookies);
			}

			setReportOutputProcessor(reportOutputProcessor);
		} else if (OutputTypeManager.getInstance().isOutputEnabled(outputTypeMask, RenderManager.PageOutputType.CCSHTML)
				|| OutputTypeManager.getInstance().isOutputEnabled(outputTypeMask, RenderManager.PageOutputType.CCSHTMLI)) {
			runnerServiceType = "cms";
			defaultInput = "pagedLayoutDataXML";

			IReportOutputProcessor reportOutputProcessor = ReportOutputProcessorFactory.getInstance()
					.createFullReportOutputProcessor(request, renderRow, getPortalItem(), rrHelper, isSeparatePages, reloadExtraResources, inFact, configuration, c8Configuration, tmpStore, database, dbWriter,
							cookies);
			setReportOutputProcessor(reportOutputProcessor);
		} else {
			// An empty mask, or one with none of the checked output types, ends with an unchecked
			// RuntimeException rather than a CMException.
			throw new RuntimeException("No Output Processor available for output type");
		}// end if

		// The mask is copied onto the processor installed by whichever branch ran above.
		getReportOutputProcessor().setOutputTypeMask(outputTypeMask);

		// A supplied service is used as is. Otherwise the factory builds one from the service type
		// and default input chosen above, with a null drillthrough context and the drill fields,
		// which are null outside drill runs.
		if (service != null) {
			setReportRunnerService(service);
		} else {
			IC8ReportRunnerService reportRunnerService = C8ReportRunnerServiceFactory.getInstance().createC8ReportRunner(runnerServiceType, defaultInput, request, (IDrillthroughContext) null,
					m_drillUpDownParams, m_stateData, c8Connection, inFact, c8Configuration, tmpStore, cookies, prompts, renderRow);
			setReportRunnerService(reportRunnerService);
		}

		// Create a new ReportCompiler
		ReportCompiler reportCompiler = new ReportCompiler(defaultInput, getPortalItem().defaultName, getPortalItem().itemType, inFact, tmpStore, cookies, dbWriter,
				getReportRunnerService().getMultiPartInputStream(), maxImageSize, false, c8Configuration.getC8DispatcherUrl(), c8Configuration.getTempDirectory());
		reportCompiler.setReportRunnerService(getReportRunnerService());
		// The processor compiles pages through this compiler, which in turn calls back into the
		// same service.
		getReportOutputProcessor().setReportCompiler(reportCompiler);

	}

	@Override
	public IRunResponse runReportPage(int pageIndex, C8Connection c8Connection, int[] targetUserIDs, String prompts, String outputFormat, String buxRootTempFilename, boolean isBuxDashboard) throws CMException {
		// Setup default parameters and run report page
		IRunResponse runResponse = performReportRun(pageIndex, prompts, buxRootTempFilename, outputFormat);

		// Set before processing, so the processor, which was created with this same renderRow,
		// sees the prompt-page flag for this page.
		renderRow.setField(RenderRow.RenderField.IS_PROMPT_PAGE, runResponse.getIsPromptPage());

		// Process/Store the report page
		getReportOutputProcessor().processReportOutput(pageIndex, runResponse, targetUserIDs, c8Connection, prompts, maxPages, buxRootTempFilename, isBuxDashboard);

		return runResponse;
	}

	@Override
	protected boolean isActiveReport() {
		// Tells ReportRunner that this runner is not the active-report kind.
		return false;
	}

	@Override
	public void setMemoPartManager(MemoPartManager memoPartManager) {
	}
}// end of RegularReportRunner
