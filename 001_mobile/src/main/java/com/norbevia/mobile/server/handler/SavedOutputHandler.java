/*
 * Serves saved-output requests, and only for sessions whose platform ID is "IOS". The constructor
 * wires a report manager over the given database, input stream factory, configurations and thread
 * pool. handleRequestImpl looks up the requested portal item and runs its saved output through the
 * report manager. It then turns the resulting render row into a response, logging start and then
 * completion or failure to the audit logger. handleRequest wraps that result with buildResponse in
 * the request's format.
 */
package com.norbevia.mobile.server.handler;

import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.server.auditlog.IMobileAuditLogger;
import com.norbevia.mobile.server.auditlog.MobileAuditLoggerFactory;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.standardedition.TempFilePersistenceStore;
import com.norbevia.mobile.task.IThreadPool;

import java.io.IOException;

public class SavedOutputHandler extends BaseHandler
{
	private static Class CLASS = SavedOutputHandler.class;

	protected final IMobileDatabase database;
	protected final IInputStreamFactory inputStreamFactory;
	protected final IC8Configuration c8Configuration;
	protected final IConfiguration scConfiguration;
	protected IPersistenceStore tmpStore;
	protected IMobileAuditLogger auditLogger;
	protected SCReportManager reportManager;

	public SavedOutputHandler(IMobileDatabase database, IInputStreamFactory inputStreamFactory, IConfiguration scConfiguration, IC8Configuration c8Configuration, IPersistenceStore tmpStore, IThreadPool threadPool)
	{
		this.database = database;
		this.inputStreamFactory = inputStreamFactory;
		this.c8Configuration = c8Configuration;
		this.scConfiguration = scConfiguration;
		// Creating the temp-file store can throw IOException; the handler still constructs, with
		// the field left null.
		try
		{
			this.tmpStore = new TempFilePersistenceStore();
		}
		catch (IOException e)
		{
			this.tmpStore = null;
		}

		this.auditLogger = MobileAuditLoggerFactory.createAuditLogger();

		C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory = new C8PortalTreeQueryMachineFactoryImpl();
		// The unqualified tmpStore here is the constructor parameter, which shadows the field, so
		// the report manager receives the caller's store rather than the temp-file store created
		// above; its third argument is null.
		this.reportManager = new SCReportManager(this.inputStreamFactory, this.database, null, this.c8Configuration, tmpStore, scConfiguration, threadPool, portalTreeQueryMachineFactory);
	}

	@Override
	public String getName()
	{
		return "Saved Output";
	}

	@Override
	public SCResponse handleRequest(SCUserSession userSession, ISCRequest request) throws Exception
	{
		return buildResponse(handleRequestImpl(userSession, request), request.getFormat());
	}

	public Object handleRequestImpl(SCUserSession userSession, ISCRequest request) throws Exception
	{
		// compareStrings returning 0 counts as a match with "IOS"; any other platform gets
		// CMException 1001.
		if (CMStringHelper.compareStrings(userSession.getPlatformID(), "IOS") == 0)
		{
			// A missing rStoreId defaults to "" and is still passed to findItem; the format
			// defaults to "xml".
			String rStoreID = request.getStringParameter(new String[] { "rStoreId" }, "");
			String fmt = request.getStringParameter(CMUrlConstants.PARAM_FORMAT, "xml");
			C8.PortalItem item = userSession.getC8PortalTree().findItem(rStoreID, null, null);
			
			// Start is logged before the run, so each completion or failure entry below follows a
			// start entry.
			auditLogger.logFetchSavedOutputStart(request, item, userSession);
			try
			{
				IRenderRow renderRow = reportManager.runSavedOutput(fmt, request, null, inputStreamFactory, item, true);

				// The report manager reports failure by storing an exception on the row rather
				// than throwing; rethrowing it here sends it into the catch below so it is logged
				// as a failure.
				CMException ex = (CMException) renderRow.getException();
				if (ex != null)
				{
					throw ex;
				}
				// waitfor defaults to the minimum wait value and is passed, with the row, to
				// addInProgToResponse.
				String waitfor = request.getStringParameter(CMUrlConstants.PARAM_WAITFOR, CMUrlConstants.PARAM_WAITFOR_MIN_VALUE);

				String response = this.generateRenderResponse(renderRow);
				auditLogger.logFetchSavedOutputComplete(request, item, userSession);
				return addInProgToResponse(renderRow, response, waitfor);

			}
			catch (CMException e)
			{
				// Only CMException is caught; it is logged and rethrown unchanged, while other
				// exceptions propagate without a failure entry.
				auditLogger.logFetchSavedOutputFailed(request, item, userSession, e);
				throw e;
			}
		}
		else
		{
			throw new CMException(1001);
		}
	}
}
