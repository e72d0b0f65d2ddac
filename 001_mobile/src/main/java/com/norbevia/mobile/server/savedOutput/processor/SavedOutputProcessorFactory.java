/*
 * Builds the saved output processor that matches a content store id. getSavedOutputProcessor
 * queries the content manager for that id through getSavedOutput, resolves the parent portal item
 * from the session's portal tree when the caller passes none, and then picks a processor from the
 * output's format. Every rejection is thrown before a processor is constructed, so none of them
 * inserts a render row. The database, configurations and store given at construction are passed on
 * to whichever processor is built.
 */
package com.norbevia.mobile.server.savedOutput.processor;

import com.norbevia.mobile.c8.C8CMClass;
import com.norbevia.mobile.c8.C8ContentManagerQueryCommand;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.c8.SavedOutput;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.model.data.SavedOutputType;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.BIBusEnvelope;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

public class SavedOutputProcessorFactory implements ISavedOutputProcessorFactory
{
	private static Class CLASS = SavedOutputProcessorFactory.class;

	private final IMobileDatabase database;
	private final IInputStreamFactory inputStreamFactory;
	private final IConfiguration scConfiguration;
	private final IC8Configuration c8Configuration;
	private final IPersistenceStore tmpStore;

	public SavedOutputProcessorFactory(IMobileDatabase database, IInputStreamFactory inputStreamFactory, IConfiguration scConfiguration,
			IC8Configuration c8Configuration, IPersistenceStore tmpStore)
	{

		this.database = database;
		this.inputStreamFactory = inputStreamFactory;
		this.scConfiguration = scConfiguration;
		this.c8Configuration = c8Configuration;
		this.tmpStore = tmpStore;
	}

	protected C8.PortalItem getPortalItem (ISCRequest request, SavedOutput savedOutput) throws CMException
	{
		// Looks up the output's parent ID in the session's portal tree; a null result is turned
		// into code 1178 by the caller.
		return request.getSession().getC8PortalTree().findItem(savedOutput.getParentID(), null, null);
	}

	protected SavedOutput getSavedOutput (BIBusEnvelope biBusEnvelope, String soStoreID) throws CMException
	{
		SavedOutput savedOutput = null;

		// quotes are stripped so the store id cannot break out of the query literal
		final String safeStoreID = (soStoreID != null) ? soStoreID.replace("'", "") : null;
		// A null store id gives the literal text storeID('null'); an id such as ab'c becomes
		// storeID('abc').
		final String cmQuery = "storeID('" + safeStoreID + "')";

		final C8ContentManagerQueryCommand cmqc = new C8ContentManagerQueryCommand(cmQuery);
		cmqc.setBIBusHeader(biBusEnvelope.getBIBusHeader().createCopy());
		cmqc.addQueryPropertyName("format");
		cmqc.addQueryPropertyName("storeID");
		cmqc.addQueryPropertyName("locale");
		cmqc.addQueryPropertyName("creationTime");
		cmqc.addQueryPropertyName("data");
		cmqc.addQueryPropertyName("searchPath");
		cmqc.addQueryPropertyName("ancestors");
		cmqc.setMimeDataEncoding();
		cmqc.setAutoRelease(false);

		try
		{
			cmqc.execute();
		}
		catch (final CMException e)
		{
			// A CMException keeps its own code; any other failure is logged and rewrapped as code
			// 1105, with the query in its message.
			VM.log(CLASS, 3, "query \"" + cmQuery + "\" failed: " + e.toString());
			throw e;
		}

		catch (final Exception e)
		{
			final String details = "query \"" + cmQuery + "\" failed: " + e.toString();
			VM.log(CLASS, 3, details);
			throw new CMException(1105, details);
		}

		final List<C8CMClass> resultList = cmqc.getResultList();

		// Only the first result is considered, and only when its class is cm:output; otherwise
		// savedOutput stays null and getSavedOutputProcessor rejects it.
		if (!resultList.isEmpty())
		{
			if (resultList.get(0).getCMClassName().equals("cm:output"))
				savedOutput = SavedOutput.createSavedOutput(resultList.get(0));
		}

		final Iterator<InputStream> attachments = cmqc.getAttachments();

		// Only the first attachment is used; with none, the saved output gets no input stream
		// here.
		if (attachments.hasNext())
		{
			final InputStream is = attachments.next();

			try
			{
				// reads past the MIME headers of the attachment
				new InternetHeaders(is);
				// The stream is handed over positioned after its headers and is not closed here;
				// closing is left to the processor that reads it.
				savedOutput.setInputStream(is);
			}
			catch (final MessagingException e)
			{
				// A header parse failure becomes code 1106.
				throw new CMException(1106, e);
			}
		}

		return savedOutput;
	}

	@Override
	public SavedOutputProcessor getSavedOutputProcessor (ISCRequest request, String soStoreID, C8.PortalItem parentItem) throws CMException
	{
		final BIBusEnvelope biBusEnvelope = request.createRequestCopy();

		final SavedOutput savedOutput = getSavedOutput(biBusEnvelope, soStoreID);
		if (savedOutput == null)
			throw new CMException(1105, "no saved output found for store id " + soStoreID);

		// A caller-supplied parent item wins. Otherwise the output's parent ID must resolve, and a
		// null ID and an unresolved one both give code 1178.
		if (parentItem == null)
		{
			if (savedOutput.getParentID() != null)
			{
				parentItem = getPortalItem(request, savedOutput);
				if (parentItem == null)
					throw new CMException(1178);
			}
			else
				throw new CMException(1178);
		}

		// HTML is tested first, so the active-report branch applies only to non-html formats. For
		// example, extension xhtml with item type 57 picks the active-report processor, while
		// xhtml with any other item type falls through to the simple processor.
		final SavedOutputType savedOutputType = SavedOutputType.parse(savedOutput.getFormat());
		final boolean isHTML = savedOutputType.getExt().equals("html");
		final boolean isActiveReport = savedOutputType.getExt().equals("xhtml") && parentItem.itemType == 57;

		// HTML output is accepted only when fidelity is enabled for the session's platform and the
		// item type; otherwise code 1001 is thrown before any row is made.
		if (isHTML)
		{
			// use OutputTypeManager directly to check if fidelity is on.
			if (OutputTypeManager.getInstance().isFidelityEnabled(request.getSession().getPlatformID(), parentItem.itemType))
			{
				HTMLSavedOutputProcessor htmlHandler = new HTMLSavedOutputProcessor(database, inputStreamFactory, scConfiguration, c8Configuration,
						tmpStore, parentItem, savedOutput, request);
				return htmlHandler;
			}
			else
			{
				throw new CMException(1001);
			}
		}
		else if (isActiveReport)
		{
			ActiveReportSavedOutputProcessor arHandler = new ActiveReportSavedOutputProcessor(database, inputStreamFactory, scConfiguration, c8Configuration,
					tmpStore, parentItem, savedOutput, request);

			return arHandler;
		}

		// Every other format goes to the simple processor, which stores the content as one
		// undivided resource.
		return new SimpleSavedOutputProcessor(database, inputStreamFactory, scConfiguration, c8Configuration, tmpStore, parentItem, savedOutput, request);
	}
}
