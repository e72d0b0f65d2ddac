/*
 * Handles saved outputs that need no conversion: the whole stored content becomes one resource,
 * named after the portal item and counted as one page.
 */
package com.norbevia.mobile.server.savedOutput.processor;

import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.SavedOutput;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.standardedition.InputStreamFactory;
import com.norbevia.mobile.vm.VM;

import java.io.IOException;
import java.io.InputStream;

public class SimpleSavedOutputProcessor extends SavedOutputProcessor
{
	private static Class CLASS = SimpleSavedOutputProcessor.class;

	public SimpleSavedOutputProcessor (IMobileDatabase database, IInputStreamFactory inputStreamFactory, IConfiguration scConfiguration,
			IC8Configuration c8Configuration, IPersistenceStore tmpStore, C8.PortalItem item, SavedOutput savedOutput, ISCRequest request) throws CMException
	{
		super(database, inputStreamFactory, scConfiguration, c8Configuration, tmpStore, item, savedOutput, request);
	}

	@Override
	public String getBaseDoc ()
	{
		// Called from the base constructor while the row is built; this works because item and
		// savedOutput are set first. A default name Sales with extension pdf gives Sales.pdf.
		final String baseDoc = String.format("%s.%s", item.defaultName, savedOutput.getExt());
		return baseDoc;
	}

	@Override
	public String getStoreID ()
	{
		return item.storeID;
	}

	@Override
	public int process (ISCRequest request, IRenderRow renderRow) throws Exception
	{
		InputStream iStream = savedOutput.getInputStream();

		try
		{
			// Reads the full stream into memory and stores it under the base document name; insert
			// failures are only logged inside processResource.
			processResource(InputStreamFactory.slurpStream(iStream), getBaseDoc(), renderRow);
		}
		finally
		{
			// The stream is closed even if reading throws, and a close failure is only logged.
			if (iStream != null)
			{
				try
				{
					iStream.close();
				}
				catch (IOException ioe)
				{
					String details = "problem closing file for saved output: " + getBaseDoc();
					VM.log(CLASS, 3, details);
				}
			}
		}
		// Always one page, which getSavedOutputRender records as RENDERSIZE.
		return 1;
	}
}
