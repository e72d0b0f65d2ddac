/*
 * Runs one parsed run request: it parses the request's attachment streams against the memo parts
 * collected by RequestRunHandler, then releases the block flag held in the message context once
 * reading ends. It passes the streams, the handler's parsed options and resources from the
 * handler's C8RequestManager to a scheduled-report handler made by the HandlerFactory. The outcome
 * is written back to the manager under the task ID, with the exception attached when the run
 * fails. RequestRunHandler.handle builds the task and calls run directly, after parseParameters
 * has filled the handler's memo parts, recipients and context values.
 */
package com.norbevia.mobile.server.c8.request;

import com.norbevia.mobile.c8.C8AttachmentParser;
import com.norbevia.mobile.c8.C8AttachmentsParser;
import com.norbevia.mobile.c8.C8AttatchmentParserImpl;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.IMultiPartStreamProvider;
import com.norbevia.mobile.c8.MemoPartComposite;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.server.bus.BlockAsyncFlag;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.core.SyncStrategyFactory;
import com.norbevia.mobile.server.handler.HandlerFactory;
import com.norbevia.mobile.server.handler.ScheduledReportHandlerImpl;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.pdk.MessageContext;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

public class C8RunRequestTask implements Runnable
{
	private final static Class<C8RunRequestTask> CLASS = C8RunRequestTask.class;
	private final C8AttachmentsParser attachmentsParser;

	private final RequestRunHandler handler;
	private final HandlerFactory handlerFactory;
	private final SCUserSession session;
	private final ISCRequest request;
	private final String taskID;
	private final SyncStrategyFactory syncStrategyFactory;
	/**
	 * The message context supplies both the attachment iterator and the block flag that
	 * readAttachments releases.
	 */
	private final MessageContext messageContext;

	public C8RunRequestTask(String taskID, RequestRunHandler handler, MessageContext mc, SCUserSession session, ISCRequest request, SyncStrategyFactory syncStrategyFactory, C8AttachmentsParser attachmentsParser,
			HandlerFactory handlerFactory)
	{
		this.handler = handler;
		this.taskID = taskID;
		this.messageContext = mc;
		this.session = session;
		this.request = request;
		this.syncStrategyFactory = syncStrategyFactory;
		this.attachmentsParser = attachmentsParser;
		this.handlerFactory = handlerFactory;
	}

	private Iterator<InputStream> getAttachments()
	{
		// The unchecked cast assumes every element of the iterator held under request.attachments
		// is an InputStream.
		Iterator<InputStream> attachments = (Iterator<InputStream>) this.messageContext.getProperty("request.attachments");
		return attachments;
	}

	private IMultiPartStreamProvider getAttachmentStreamProvider() throws CMException
	{
		// A new single-attachment parser is created on each call. The memo parts are read from the
		// handler, so its parseParameters must already have run.
		C8AttachmentParser attachmentParser = new C8AttatchmentParserImpl();
		Iterator<InputStream> attachments = getAttachments();

		List<MemoPartComposite> memoParts = this.handler.getMemoParts();
		IMultiPartStreamProvider streams = this.attachmentsParser.parse(attachments, memoParts, attachmentParser);
		return streams;
	}

	private void processStreams(IMultiPartStreamProvider streams, C8RequestManager manager, HandlerFactory handlerFactory) throws CMException, Exception
	{
		List<MemoPartComposite> memoParts = this.handler.getMemoParts();
		List<String> mobileRecipients = this.handler.getMobileRecipients();
		SCConfiguration configuration = manager.getConfiguration();
		IMobileDatabase database = manager.getDatabase();
		IInputStreamFactory inFact = manager.getInFact();
		IC8Configuration c8Configuration = manager.getC8Configuration();
		IPersistenceStore tmpStore = manager.getTmpStore();
		String contentLocation = this.handler.getContentLocation();
		IThreadPool threadPool = manager.getThreadPool();
		String burstValue = this.handler.getBurstValue();
		String executionId = this.handler.getExecutionId();
		List<String> locales = this.handler.getLocaleList();

		// Every value the scheduled-report handler needs is gathered above, either from the
		// handler's parsed options or from the manager's shared resources. Any exception it raises
		// passes up to run.
		ScheduledReportHandlerImpl runhandler = handlerFactory.createScheduledReportHandler(configuration, database, streams, mobileRecipients, locales, inFact, c8Configuration, tmpStore, this.request, contentLocation,
				threadPool, burstValue, executionId, this.syncStrategyFactory, memoParts);
		runhandler.handleRequest(this.session, this.request);
	}

	private IMultiPartStreamProvider readAttachments() throws CMException
	{
		IMultiPartStreamProvider streams = null;
		try
		{
			// The finally block releases the flag even when parsing throws, so the waiting side is
			// freed on both paths and the exception still reaches run.
			streams = getAttachmentStreamProvider();
		}
		finally
		{
			// release the caller that waits until the attachments have been read
			BlockAsyncFlag asyncBlock = (BlockAsyncFlag) this.messageContext.getProperty("MOBILE_BLOCK_UNTIL_READ_FINISHED");
			asyncBlock.becomeNonBlocking();
		}

		return streams;
	}

	public void run()
	{
		try
		{
			VM.log(CLASS, 0, "start to run:" + this.taskID);
			// Attachments are fully read and the flag released before the manager is fetched and
			// the report handler runs.
			IMultiPartStreamProvider streams = readAttachments();
			C8RequestManager manager = this.handler.getManager();
			processStreams(streams, manager, this.handlerFactory);

			// Success is recorded under the task ID with code 1 and no exception.
			manager.updateRequest(this.taskID, 1, null);
			VM.log(CLASS, 0, "finish running:" + this.taskID);
		}
		catch (InterruptedException e)
		{
		}
		catch (Exception e)
		{
			VM.log(CLASS, 3, "An exception is caught while running a C8RunRequestTask:  ", e);
			// Any other exception is logged at level 3 and stored with the manager under the task
			// ID with code 2, together with the exception itself.
			this.handler.getManager().updateRequest(this.taskID, 2, e);
		}
	}
}
