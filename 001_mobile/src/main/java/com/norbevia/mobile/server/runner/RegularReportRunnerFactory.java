/*
 * Contract for building regular report runners, with one method for each way a run starts. The
 * deprecated create takes prompts and a separate-pages flag. createScheduled takes a ready service
 * and an output type mask instead of prompts. A further create adds ignoreOptionalPrompt and
 * forceCMS flags. The drill create takes drill up/down parameters and state data. The parameter
 * lists line up with RegularReportRunner's constructors and with initWithReportParameters.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IC8ReportRunner;
import com.norbevia.mobile.c8.IC8ReportRunnerService;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.drill.IDrillUpDownParam;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;

import java.util.Hashtable;

public interface RegularReportRunnerFactory extends ReportRunnerFactory {

	/**
	 * Same parameters, in the same order, as RegularReportRunner's deprecated constructor.
	 */
	@Deprecated
	IC8ReportRunner create(Class<?> CLASS, ISCRequest request, IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session, C8Connection c8Connection, String passport, IInputStreamFactory inFact,
			IMobileDatabase database, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, Hashtable<?, ?> cookies, SCReportManager reportManager, String prompts,
			boolean isSeparatePages, RenderWatcher renderWatcher) throws CMException;

	/**
	 * Carries a service and output type mask, matching the first two arguments of
	 * RegularReportRunner.initWithReportParameters, and has no prompts or separate-pages flag.
	 */
	IC8ReportRunner createScheduled(Class<?> CLASS, ISCRequest request, IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session, C8Connection c8Connection, String passport, IInputStreamFactory inFact,
			IMobileDatabase database, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, Hashtable<?, ?> cookies, SCReportManager reportManager,
			IC8ReportRunnerService service, int outputTypeMask) throws CMException;

	/**
	 * Adds ignoreOptionalPrompt, matching the second constructor, and forceCMS, which also appears
	 * on initWithReportParameters.
	 */
	IC8ReportRunner create(Class<?> CLASS, ISCRequest request, IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session, C8Connection c8Connection, String passport, IInputStreamFactory inFact,
			IMobileDatabase database, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, Hashtable<?, ?> cookies, SCReportManager reportManager, String prompts,
			boolean isSeparatePages, boolean ignoreOptionalPrompt, RenderWatcher renderWatcher, boolean forceCMS) throws CMException;

	/**
	 * Drill variant with no separate-pages flag; the matching RegularReportRunner constructor
	 * always passes true for it.
	 */
	IC8ReportRunner create(Class<?> CLASS, ISCRequest request, IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session, C8Connection c8Connection, String passport, IInputStreamFactory inFact,
			IMobileDatabase database, IDrillUpDownParam drillUpDownParams, String stateData, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IConfiguration configuration, Hashtable<?, ?> cookies,
			SCReportManager reportManager, String prompts, RenderWatcher renderWatcher) throws CMException;
}
