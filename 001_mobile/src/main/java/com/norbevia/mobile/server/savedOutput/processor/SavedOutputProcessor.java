/*
 * Turns one saved output into a render row in the mobile database and fills that row with content.
 * Construction builds the row from the portal item, the saved output and the request's session and
 * burst value, then inserts it at once, so each instance holds an inserted row. Subclasses supply
 * the base document name and store id for that row, and the content step in process.
 * getSavedOutputRender runs process, then records the page count and a complete or error status on
 * the same row. processResource is the shared helper that stores compressed content bytes under
 * the row's render id.
 */
package com.norbevia.mobile.server.savedOutput.processor;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.c8.SavedOutput;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.database.RenderState;
import com.norbevia.mobile.model.data.SavedOutputType;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.runner.ReportRunner;
import com.norbevia.mobile.standardedition.TempFilePersistenceStore;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;

import org.apache.commons.codec.digest.DigestUtils;

public abstract class SavedOutputProcessor
{
	private static Class CLASS = SavedOutputProcessor.class;

	protected final IMobileDatabase database;
	protected final IInputStreamFactory inputStreamFactory;
	protected final IC8Configuration c8Configuration;
	protected final IConfiguration scConfiguration;
	/**
	 * Not final: the constructor sets it to a new temporary-file store, or to null when creating
	 * that store raises IOException, so code using it has to allow for null.
	 */
	protected IPersistenceStore tmpStore;
	protected final SavedOutput savedOutput;
	protected final C8.PortalItem item;

	/**
	 * Replaced in initRenderRow by the row that insertRender returns; process and both status
	 * updates then work on this one instance.
	 */
	protected IRenderRow renderRow;

	public SavedOutputProcessor (IMobileDatabase database, IInputStreamFactory inputStreamFactory, IConfiguration scConfiguration, IC8Configuration
			c8Configuration, IPersistenceStore tmpStore, C8.PortalItem item, SavedOutput savedOutput, ISCRequest request) throws CMException
	{
		// These fields are assigned before initRenderRow runs because it calls the abstract
		// getBaseDoc and getStoreID, and subclass versions such as the simple processor's read
		// item and savedOutput.
		this.database = database;
		this.inputStreamFactory = inputStreamFactory;
		this.c8Configuration = c8Configuration;
		this.scConfiguration = scConfiguration;
		this.savedOutput = savedOutput;
		this.item = item;

		try
		{
			this.tmpStore = new TempFilePersistenceStore();
		}
		catch (IOException e)
		{
			this.tmpStore = null;
		}

		initRenderRow(database, item, savedOutput, request);
	}

	private void initRenderRow(IMobileDatabase database, C8.PortalItem item, SavedOutput savedOutput, ISCRequest request) throws CMException
	{
		try
		{
			final String baseDoc = getBaseDoc();
			final SavedOutputType savedOutputType = SavedOutputType.parse(savedOutput.getFormat());
			final int sourceType = 0;

			// A request without a burst value stores null in the row.
			final String burstValue = request.getStringParameter(CMUrlConstants.PARAM_BURSTVALUE, null);
			SCUserSession session = request.getSession();

			// Without a session, the row is owned by user 0 and the output type mask is looked up
			// with a null platform ID.
			final String platformID = (session != null) ? session.getPlatformID() : null;
			final int userID = (session != null) ? session.getUserId() : 0;

			renderRow = new RenderRow().setField(RenderField.OWNER_ID, userID) //
					.setField(RenderField.LABEL, ReportRunner.buildDefaultReportLabel(item.sourcePath)) //
					.setField(RenderField.STOREID, getStoreID()) //
					.setField(RenderField.CMPATH, item.cmPath) //
					.setField(RenderField.SOURCEPATH, item.sourcePath) //
					.setField(RenderField.DESCRIPTION, item.defaultDescription) //
					.setField(RenderField.SOURCECODE, sourceType) //
					.setField(RenderField.PORTALITEM_TYPE, item.itemType) //
					.setField(RenderField.BASEDOC, baseDoc) //
					.setField(RenderField.BURST_VALUE, burstValue) //
					.setField(RenderField.OUTPUT_TYPE_MASK,
							OutputTypeManager.getInstance().getGeneratedPageOutputTypeForPlatform(platformID, item.itemType, false)) //
					.setSavedOutputType(savedOutputType) //
					.setCreationTime(savedOutput.getCreationTime());

			// The row returned by the insert replaces the built one; processResource later reads
			// RENDERID from this returned row.
			renderRow = database.insertRender(new int[]{userID}, renderRow);
		}
		catch (CMException e)
		{
			// A failed insert fails the construction, so no processor holds a row without a
			// render id.
			VM.log(CLASS, 3, "failed to insert render: " + e.toString(), e);
			throw e;
		}
	}

	public abstract String getBaseDoc ();

	public abstract String getStoreID ();

	public IRenderRow getRenderRow ()
	{
		return renderRow;
	}

	public abstract int process (ISCRequest request, IRenderRow renderRow) throws Exception;

	/**
	 * Works on the row created at construction. The page count from process becomes RENDERSIZE,
	 * and the row is added to userID's inbox only after the complete status has been saved.
	 */
	public IRenderRow getSavedOutputRender (ISCRequest request, String platformID, int userID, String soStoreID, C8.PortalItem item, String burstValue)
			throws CMException
	{
		try
		{
			final int pageCount = process(request, renderRow);

			renderRow.setField(RenderField.RENDERSIZE, pageCount) //
					.setField(RenderField.STATUS, RenderState.COMPLETE.getCode());

			database.updateRenderRow(renderRow);

			// add to recipients inbox
			database.insertRenderIntoInbox(renderRow, userID);
		}
		catch (Exception e)
		{
			// A failure in process, in the update or in the inbox insert is logged and marks the
			// row ERROR instead of propagating; if that error update itself throws a CMException,
			// that exception does propagate.
			VM.log(CLASS, 3, "failed to process saved output: " + e.toString(), e);
			database.updateRenderRow(renderRow.setField(RenderField.STATUS, RenderState.ERROR.getCode()));
		}

		return renderRow;
	}

	/**
	 * Compresses a resource and adds it to the database. Failures are logged.
	 * 
	 * @param resourceBytes
	 *            The resource to insert into database
	 * @param location
	 *            The location of the resource
	 * @param renderRow
	 *            The render the resource belongs to
	 */
	protected void processResource (final byte[] resourceBytes, final String location, IRenderRow renderRow)
	{
		String locationMd5 = null;

		try
		{
			final byte[] compressedBytes = CompressionHelper.compress(resourceBytes);
			// The hash is taken over the compressed bytes, not over the location string.
			locationMd5 = DigestUtils.md5Hex(compressedBytes);
			// Needs a row that already holds RENDERID, which the constructor's insert provides.
			database.insertResource(renderRow.getIntField(RenderField.RENDERID), location, locationMd5, compressedBytes, 16, -1, -1);
		}
		catch (Exception e)
		{
			// Errors end here, so a caller such as process still returns normally and the render
			// can be marked complete without this resource.
			VM.log(CLASS, 3, "failed to add resource to database: " + e.toString(), e);
		}
	}
}
