/*
 * Builds regular report runners for interactive, drill and scheduled runs. Each overload picks
 * TimedRegularReportRunner when its static logger check is on, or else a plain RegularReportRunner
 * built from the same arguments. It then calls initWithReportParameters before handing the runner
 * back. The RunProperties overload unpacks its bundle into the deprecated positional overload.
 * Only createScheduled passes a runner service and an output mask from the caller; the other
 * overloads read the mask from the render row and pass no service.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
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
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.drill.IDrillUpDownParam;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.perflog.TimedRegularReportRunner;

import java.util.Hashtable;

/**
 * Creation factory for RegularReportRunner
 */
public class RegularReportRunnerFactoryImpl implements RegularReportRunnerFactory {

	/**
	 * Passes the bundle's fields in the positional order the deprecated overload expects, so both
	 * entry points build and initialise the runner the same way; drillContext and
	 * isDewpointRequest are not passed on.
	 */
	@Override
	public IC8ReportRunner create(RunProperties runProperties,ReportRunnerFactoryCreator factoryCreator, C8PortalTreeQueryMachineFactory portalTreeFactory) throws CMException
	{
		return create(runProperties.CLASS, runProperties.request,
				runProperties.renderRow, runProperties.portalItem, runProperties.session,
				runProperties.c8Connection, runProperties.passport,
				runProperties.inFact, runProperties.database,
				runProperties.c8Configuration, runProperties.tmpStore,
				runProperties.configuration, runProperties.cookies, runProperties.reportManager,
				runProperties.prompts, runProperties.isSeparatePages, runProperties.renderWatcher);
	}
	
	/**
	 * Passes prompts, the separate-pages flag and the render watcher to the constructor, and
	 * always gives false as the third argument of initWithReportParameters.
	 */
	@Override
	@Deprecated
	public IC8ReportRunner create(Class<?> clazz,
			ISCRequest request, IRenderRow renderRow,
			C8.PortalItem portalItem, SCUserSession session,
			C8Connection c8Connection, String passport,
			IInputStreamFactory inFact, IMobileDatabase database,
			IC8Configuration c8Configuration, IPersistenceStore tmpStore,
			IConfiguration configuration, Hashtable<?, ?> cookies, SCReportManager reportManager, String prompts, boolean isSeparatePages,	RenderWatcher renderWatcher) throws CMException {
		
		// Declared as the base type so that either subclass can be assigned here and initialised
		// through the single call below.
		RegularReportRunner runner;
		
		// If the Timed Logger is enabled then we need to use the Timed runner
		if(TimedRegularReportRunner.isLoggerEnabled()){
			runner = new TimedRegularReportRunner(clazz, request, renderRow, portalItem, session, c8Connection, passport, inFact, database, c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, isSeparatePages,	renderWatcher);
		}else{
			runner = new RegularReportRunner(clazz, request, renderRow, portalItem, session, c8Connection, passport, inFact, database, c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, isSeparatePages,	renderWatcher);
		}
		
		// Initialisation has to follow construction and come before the return. The null first
		// argument means no runner service is attached, unlike the scheduled path.
		runner.initWithReportParameters(null, 
										renderRow.getIntField(RenderRow.RenderField.OUTPUT_TYPE_MASK), 
										false);
		return  runner;
	}

	
	/**
	 * The scheduling caller supplies the runner service and the output mask directly. Prompts and
	 * the render watcher are passed as null, and separate pages as false.
	 */
	@Override
	public IC8ReportRunner createScheduled(Class<?> clazz, ISCRequest request,
										   IRenderRow renderRow,
 										   C8.PortalItem portalItem, 
 										   SCUserSession session,
 										   C8Connection c8Connection, 
 										   String passport,
 										   IInputStreamFactory inFact, 
 										   IMobileDatabase database,
 										   IC8Configuration c8Configuration, 
 										   IPersistenceStore tmpStore,
 										   IConfiguration configuration, 
 										   Hashtable<?, ?> cookies, 
 										   SCReportManager reportManager,
 										   IC8ReportRunnerService service,
 										   int outputTypeMask) throws CMException {		
		
		RegularReportRunner runner;
		
		// If the Timed Logger is enabled then we need to use the Timed runner
		if(TimedRegularReportRunner.isLoggerEnabled()){
			// Only the timed variant is marked as running a scheduled report; the plain runner
			// gets no such flag here.
			runner = new TimedRegularReportRunner(clazz, request, renderRow, portalItem, session, c8Connection, passport, inFact, database, c8Configuration, tmpStore, configuration, cookies, reportManager, null, false, null);
			((TimedRegularReportRunner) runner).setRunScheduledReport(true);
		}else{
			runner = new RegularReportRunner(clazz, request, renderRow, portalItem, session, c8Connection, passport, inFact, database, c8Configuration, tmpStore, configuration, cookies, reportManager, null, false, null);
		}
		
		// Hands the caller's service and mask to the runner. For example, ScheduledReportRunner
		// passes the VIEWERHTML mask when fidelity is enabled, or the scheduled output types when
		// it is not.
		runner.initWithReportParameters(service, outputTypeMask, false);
		return  runner;
	}
	
	/**
	 * Adds ignoreOptionalPrompt, which goes to the constructor, and forceCMS, which goes to
	 * initialisation.
	 */
	@Override
	public IC8ReportRunner create(Class<?> clazz, ISCRequest request,
			IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session,
			C8Connection c8Connection, String passport,
			IInputStreamFactory inFact, IMobileDatabase database,
			IC8Configuration c8Configuration, IPersistenceStore tmpStore,
			IConfiguration configuration, Hashtable<?, ?> cookies,
			SCReportManager reportManager, String prompts,
			boolean isSeparatePages, boolean ignoreOptionalPrompt, RenderWatcher renderWatcher,boolean forceCMS) throws CMException {
		
		RegularReportRunner runner;
		
		// If the Timed Logger is enabled then we need to use the Timed runner
		if(TimedRegularReportRunner.isLoggerEnabled()){
			runner = new TimedRegularReportRunner(clazz, request, renderRow, portalItem, session, c8Connection, passport, inFact, database, c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, isSeparatePages, ignoreOptionalPrompt, renderWatcher);
		}else{
			runner = new RegularReportRunner(clazz, request, renderRow, portalItem, session, c8Connection, passport, inFact, database, c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, isSeparatePages, ignoreOptionalPrompt, renderWatcher);
		}
		
		// This is the only overload where the caller controls the third initialisation argument;
		// the others fix it at false.
		runner.initWithReportParameters(null, renderRow.getIntField(RenderRow.RenderField.OUTPUT_TYPE_MASK),forceCMS);
		
		return  runner;
	
	}
	
	/**
	 * The drill overload passes drill parameters and state data to the constructor and takes no
	 * separate-pages argument.
	 */
	@Override
	public IC8ReportRunner create(Class<?> clazz, ISCRequest request,
			IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session,
			C8Connection c8Connection, String passport,
			IInputStreamFactory inFact, IMobileDatabase database,
			IDrillUpDownParam drillUpDownParams, String stateData, IC8Configuration c8Configuration, IPersistenceStore tmpStore,
			IConfiguration configuration, Hashtable<?, ?> cookies,
			SCReportManager reportManager, String prompts,
			RenderWatcher renderWatcher)  throws CMException {
		
		RegularReportRunner runner;
		
		// If the Timed Logger is enabled then we need to use the Timed runner
		if(TimedRegularReportRunner.isLoggerEnabled()){
			runner = new TimedRegularReportRunner(clazz, request, renderRow, portalItem, session, c8Connection, passport, inFact, database, drillUpDownParams, stateData, c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, renderWatcher);
		}else{
			runner = new RegularReportRunner(clazz, request, renderRow, portalItem, session, c8Connection, passport, inFact, database, drillUpDownParams, stateData, c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, renderWatcher);
		}
		
		runner.initWithReportParameters(null, renderRow.getIntField(RenderRow.RenderField.OUTPUT_TYPE_MASK),false);
		
		return  runner;
	}

}
