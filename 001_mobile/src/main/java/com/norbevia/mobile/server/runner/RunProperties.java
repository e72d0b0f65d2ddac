/*
 * Bundles every input needed to start a report run in final fields, and classifies the run so that
 * RunnerFactoryCreatorImpl can pick a factory. The runner factories in this package read the
 * fields directly. withPortalItem produces a copy with a different portal item. getRunnerType
 * checks the request flag first and then the portal item's type code, and falls back to the
 * regular runner. getCookiesStringHashTable copies only the cookie entries whose key and value are
 * both strings.
 */
package com.norbevia.mobile.server.runner;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.drill.DrillContextAndTarget;
import com.norbevia.mobile.generator.input.cw.NorbeviaWorkspaceReport;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.RenderWatcher;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCUserSession;

import java.util.Hashtable;

public class RunProperties {
	
	public enum RunnerFactoryType
	{
		DEWEY,
		ACTIVE_REPORT,
		REGULAR_REPORT,
		NORBEVIA_WORKSPACE,
		SHORTCUT
	}

	/**
	 * Handed to the runner constructors as their class argument.
	 */
	final Class<?> CLASS;
	final ISCRequest request;
	final IRenderRow renderRow;
	final C8.PortalItem portalItem;
	final SCUserSession session;
	final C8Connection c8Connection;
	final String passport;
	final IInputStreamFactory inFact;
	final IMobileDatabase database;
	final DrillContextAndTarget drillContext;
	final IC8Configuration c8Configuration;
	final IPersistenceStore tmpStore;
	final IConfiguration configuration;
	final Hashtable<?, ?> cookies;
	final SCReportManager reportManager;
	final String prompts;
	final boolean isSeparatePages;
	final RenderWatcher renderWatcher;
	/**
	 * When true, this flag outranks the portal item: the type is DEWEY whatever the item is.
	 */
	final boolean isDewpointRequest;
	
	public RunProperties(Class<?> clazz, ISCRequest request,
			IRenderRow renderRow, C8.PortalItem portalItem, SCUserSession session,
			C8Connection c8Connection, String passport,
			IInputStreamFactory inFact, IMobileDatabase database,
			DrillContextAndTarget drillContext,IC8Configuration c8Configuration, IPersistenceStore tmpStore,
			IConfiguration configuration, Hashtable<?, ?> cookies,
			SCReportManager reportManager, String prompts,
			boolean isSeparatePages, RenderWatcher renderWatcher,boolean isDewpointRequest) {
		super();
		this.CLASS = clazz;
		this.request = request;
		this.renderRow = renderRow;
		this.portalItem = portalItem;
		this.session = session;
		this.c8Connection = c8Connection;
		this.passport = passport;
		this.inFact = inFact;
		this.database = database;
		this.drillContext = drillContext;
		this.c8Configuration = c8Configuration;
		this.tmpStore = tmpStore;
		this.configuration = configuration;
		this.cookies = cookies;
		this.reportManager = reportManager;
		this.prompts = prompts;
		this.isSeparatePages = isSeparatePages;
		this.renderWatcher = renderWatcher;
		this.isDewpointRequest = isDewpointRequest;
	}
	
	/**
	 * The original instance is left unchanged. All other field references are copied as they are,
	 * so the two instances share the same request, session and cookies objects.
	 */
	public RunProperties withPortalItem(C8.PortalItem newPortalItem)
	{
		return new RunProperties(CLASS, request, renderRow, newPortalItem, session, c8Connection, passport, inFact, database, drillContext,c8Configuration, tmpStore, configuration, cookies, reportManager, prompts, isSeparatePages, renderWatcher,isDewpointRequest);
	}
	
	/**
	 * The order of the checks decides ties. A null portal item skips every item check and yields
	 * REGULAR_REPORT. For example, type 56 reaches the workspace test, while 57 or 65 returns
	 * ACTIVE_REPORT before it.
	 */
	public RunnerFactoryType getRunnerType()
	{
		if ( isDewpointRequest )
		{	
			return RunnerFactoryType.DEWEY;
		}
		
		// portal item types are chosen by their numeric codes
		if ( (portalItem != null && portalItem.itemType == 57) ||
				portalItem != null && portalItem.itemType == 65)
		{
			return RunnerFactoryType.ACTIVE_REPORT;
		}
		
		if ( portalItem != null && portalItem.itemType == 55){
			
			return RunnerFactoryType.SHORTCUT;
		
		}
		
		if ( portalItem != null && portalItem.itemType == 56)
		{	
			// Requires a non-null session; the session's platform id together with the
			// configuration decides between the workspace runner and the regular runner.
			if(NorbeviaWorkspaceReport.isConfiguredForCW(session.getPlatformID(), configuration))
			{
				return RunnerFactoryType.NORBEVIA_WORKSPACE;
			}
			else
			{
				return RunnerFactoryType.REGULAR_REPORT;
			}
		}
		
		// Reached for a null portal item and for any type code not matched above.
		return RunnerFactoryType.REGULAR_REPORT;
	}

	/**
	 * Builds a new table on each call. For example, cookies {"a"->"b", "n"->5} give {"a"->"b"},
	 * and null cookies give an empty table.
	 */
	public Hashtable<String, String> getCookiesStringHashTable()
	{
		Hashtable<String, String> ret = new Hashtable<String, String>();

		if (cookies != null)
		{
			for (final Object k : cookies.keySet())
			{
				if (k instanceof String)
				{
					final Object v = cookies.get(k);
					if (v instanceof String)
					{
						ret.put((String) k, (String) v);
					}
				}
			}
		}
		return ret;
	}
	
	
}
