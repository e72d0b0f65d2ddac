/*
 * Coordinates report runs for the mobile server and the records they leave behind. Each run method
 * builds a runnable of one kind, registers a pending request with the monitoring controller under
 * the runnable's render ID, and then either runs it on the calling thread or hands it to the
 * shared thread pool. When the request has a positive waitfor parameter, a RenderWatcher is
 * attached and the caller blocks for up to that many seconds. The same instance also deletes and
 * describes render rows, links a render's portal item to a user, pages render chunks, triggers
 * device sync after scheduled runs, pulls prompt answers from the request or temp storage, and
 * builds the small tag responses for a started or running render. The nested BuxPromptSaver copies
 * indexed prompt answers to per-render store names.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.c8.C8Connection;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachine;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.MemoPartManager;
import com.norbevia.mobile.common.BuxPromptHelper;
import com.norbevia.mobile.common.C8;
import com.norbevia.mobile.common.CMBase64;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIntSet;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CompressionHelper;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.common.TempStoreHelper;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.database.Chunk;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.RenderRow.RenderField;
import com.norbevia.mobile.database.TempStorageObject;
import com.norbevia.mobile.drill.IDrillUpDownParam;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.model.data.Device;
import com.norbevia.mobile.model.data.User;
import com.norbevia.mobile.server.chunker.CHBlobChunker;
import com.norbevia.mobile.server.chunker.CHChunker;
import com.norbevia.mobile.server.handler.SLHelper;
import com.norbevia.mobile.server.runnable.ChangeTabRunnable;
import com.norbevia.mobile.server.runnable.DrillThroughRunnable;
import com.norbevia.mobile.server.runnable.DrillUpDownRunnable;
import com.norbevia.mobile.server.runnable.IRunnable;
import com.norbevia.mobile.server.runnable.NextPageRunnable;
import com.norbevia.mobile.server.runnable.RunReportRunnable;
import com.norbevia.mobile.server.runnable.SavedOutputRunnable;
import com.norbevia.mobile.server.runnable.ScheduledReportRunnable;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;
import com.norbevia.p2plb.model.NodeID;
import com.norbevia.pogo.util.base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Holds the database, temp store, configurations and thread pool shared by every runnable it
 * creates, and passes itself into each runnable.
 */
public class SCReportManager
{
	/**
	 * Passed as the log source to every VM.log call in this class and its nested saver.
	 */
	private static Class<SCReportManager> CLASS = SCReportManager.class;

	private final C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory;

	private final IMobileDatabase database;
	private final IPersistenceStore tmpStore;
	private final IC8Configuration c8Configuration;
	/**
	 * Not final because setConfiguration can replace it; only runnables created after the
	 * replacement receive the new reference.
	 */
	private IConfiguration configuration;
	private final IThreadPool threadPool;

	/**
	 * Starts empty, and getVisitedSearchPaths hands out this same set rather than a copy.
	 */
	private Set<String> visitedSearchPaths;
	/**
	 * Starts true and is copied onto the runnable only by runReport; the other run methods never
	 * read it.
	 */
	private boolean throwPromptException;

	/**
	 * Leaves configuration and threadPool null, so methods that submit work to threadPool need an
	 * instance built with the full constructor.
	 */
	public SCReportManager(IInputStreamFactory inFact, IMobileDatabase db, IC8Configuration c8Conf,
		IPersistenceStore tmpStore, C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory)
	{
		this(inFact, db, null, c8Conf, tmpStore, null, null, portalTreeQueryMachineFactory);
	}

	public SCReportManager(IInputStreamFactory inFact, IMobileDatabase db, IDrillthroughContext drillthroughContext,
		IC8Configuration c8Conf, IPersistenceStore tmpStore, IConfiguration configuration, IThreadPool threadPool,
		C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory)
	{
		this.database = db;
		this.c8Configuration = c8Conf;
		this.tmpStore = tmpStore;
		this.configuration = configuration;
		this.threadPool = threadPool;
		this.throwPromptException = true;
		this.visitedSearchPaths = new HashSet<String>();
		this.portalTreeQueryMachineFactory = portalTreeQueryMachineFactory;
	}

	public IRenderRow runReport(String execType, ISCRequest sentReq, C8Connection c8Conn, IInputStreamFactory inFact,
		String sourcesList, C8.PortalItem portalItem, boolean async) throws CMException
	{
		return runReport(execType, sentReq, c8Conn, inFact, sourcesList, portalItem, async, null);
	}

	public IRenderRow runReport(String execType, ISCRequest sentReq, C8Connection c8Conn, IInputStreamFactory inFact,
		String sourcesList, C8.PortalItem portalItem, boolean async, IBuxPromptSaver buxPromptSaver) throws CMException
	{
		// The shortcut is resolved first so that the runnable and the pending request both work
		// with the item it points to, not the shortcut itself.
		C8PortalTreeQueryMachine portalTreeQueryMachine = portalTreeQueryMachineFactory
			.createC8PortTreeQueryMachine(c8Conn);
		portalItem = portalTreeQueryMachine.dereferenceShortcut(portalItem);
		RunReportRunnable runnable = createRunnable(execType, sentReq, c8Conn, inFact, sourcesList, portalItem);
		runnable.setThrowPromptException(this.throwPromptException);
		IRenderRow render = runnable.getRender();
		// The runnable already holds its render row before any work runs, so its ID can key the
		// pending request and the saved prompt answers.
		int renderID = render.getIntField(RenderField.RENDERID);
		// The pending request and the saved prompts are created before the run starts, so they
		// already exist when an asynchronous run begins or finishes.
		createPendingRequest(sentReq, portalItem, renderID);
		if (buxPromptSaver != null)
		{
			buxPromptSaver.savePrompt(renderID);
		}
		runReportWithRunnable(sentReq, async, runnable, renderID);
		return render;
	}

	/**
	 * Registers the render ID, request envelope and portal item with the monitoring controller;
	 * every run method in this class does the same before starting its runnable.
	 */
	protected void createPendingRequest(ISCRequest sentReq, C8.PortalItem portalItem, int renderID)
	{
		c8Configuration.getMonitoringController().createPendingRequest(renderID, sentReq.getRequestEnvelope(),
			portalItem);
	}

	/**
	 * Protected so a subclass can supply a different RunReportRunnable; runReport uses whatever
	 * this returns.
	 */
	protected RunReportRunnable createRunnable(String execType, ISCRequest sentReq, C8Connection c8Conn,
		IInputStreamFactory inFact, String sourcesList, C8.PortalItem portalItem) throws CMException
	{
		RunReportRunnable runnable = new RunReportRunnable(execType, sentReq, database, c8Conn, inFact, c8Configuration,
			tmpStore, configuration, sourcesList, portalItem, this);
		return runnable;
	}

	/**
	 * Three outcomes. With async set and waitfor=10, the runnable gets a watcher, goes to the
	 * pool, and the caller blocks up to 10 seconds. With async set and waitfor missing or 0, the
	 * method returns as soon as the job is queued. Without async, the runnable runs on this
	 * thread.
	 */
	protected void runReportWithRunnable(ISCRequest sentReq, boolean async, IRunnable runnable, int renderID)
		throws CMException
	{
		if (async)
		{
			int waitForSecs = sentReq.getIntParameter(CMUrlConstants.PARAM_WAITFOR[0], 0);
			if (waitForSecs > 0)
			{
				// The watcher is attached before execute so the runnable can report completion
				// even if it finishes before waitForCompletion is reached.
				RenderWatcher watcher = RenderWatcher.construct(renderID);
				runnable.setRenderWatcher(watcher);
				threadPool.execute((Runnable) runnable);
				watcher.waitForCompletion(waitForSecs);
			}
			else
			{
				threadPool.execute((Runnable) runnable);
			}
		}
		else
		{
			runnable.run();
			// if there was an exception, push it to the render row
			if (runnable.getException() != null)
			{
				// In the synchronous path a failure is stored on the render row instead of being
				// thrown, so callers detect it by inspecting the returned row.
				runnable.getRender().setException(runnable.getException());
			}
		}
	}

	/**
	 * Always goes to the pool with a watcher attached but never waits on it. Unlike runReport, it
	 * skips shortcut dereferencing and does not set throwPromptException.
	 */
	public IRenderRow runApplicationDrillReport(String execType, ISCRequest sentReq, C8Connection c8Conn,
		IInputStreamFactory inFact, String sourcesList, C8.PortalItem portalItem) throws CMException
	{
		RunReportRunnable runnable = createRunnable(execType, sentReq, c8Conn, inFact, sourcesList, portalItem);
		int renderID = runnable.getRender().getIntField(RenderField.RENDERID);
		createPendingRequest(sentReq, portalItem, renderID);
		// create the render watcher
		RenderWatcher watcher = RenderWatcher.construct(renderID);
		runnable.setRenderWatcher(watcher);
		threadPool.execute(runnable);
		return runnable.getRender();
	}

	/**
	 * Follows the same async, waitfor and synchronous pattern as runReportWithRunnable, written
	 * inline for a DrillThroughRunnable that also receives the thread pool, drill-through context
	 * and dashboard flag.
	 */
	public IRenderRow runDrillThroughReport(String execType, ISCRequest sentReq, C8Connection c8Conn,
		IInputStreamFactory inFact, String sourcesList, C8.PortalItem portalItem,
		IDrillthroughContext drillthroughContext, boolean async, boolean fromParentDashboard) throws CMException
	{
		DrillThroughRunnable runnable = new DrillThroughRunnable(execType, sentReq, database, c8Conn, inFact,
			c8Configuration, tmpStore, configuration, sourcesList, portalItem, threadPool, drillthroughContext, this,
			fromParentDashboard);
		this.c8Configuration.getMonitoringController().createPendingRequest(
			runnable.getRender().getIntField(RenderField.RENDERID), sentReq.getRequestEnvelope(), portalItem);
		if (async)
		{
			int waitForSecs = sentReq.getIntParameter(CMUrlConstants.PARAM_WAITFOR[0], 0);
			if (waitForSecs > 0)
			{
				RenderWatcher watcher = RenderWatcher.construct(runnable.getRender().getIntField(RenderField.RENDERID));
				runnable.setRenderWatcher(watcher);
				threadPool.execute(runnable);
				watcher.waitForCompletion(waitForSecs);
			}
			else
			{
				threadPool.execute(runnable);
			}
		}
		else
		{
			runnable.run();
			// if there was an exception, push it to the render row
			if (runnable.getException() != null)
			{
				runnable.getRender().setException(runnable.getException());
			}
		}
		return runnable.getRender();
	}

	/**
	 * The PortalItem argument fills the runnable's item slot and keys the pending request, while
	 * the string sources argument is passed as null.
	 */
	public IRenderRow runSavedOutput(String execType, ISCRequest sentReq, C8Connection c8Conn,
		IInputStreamFactory inFact, C8.PortalItem sourcesList, boolean async) throws CMException
	{
		SavedOutputRunnable runnable = new SavedOutputRunnable(execType, sentReq, database, c8Conn, inFact,
			c8Configuration, tmpStore, configuration, null, sourcesList, this);
		this.c8Configuration.getMonitoringController().createPendingRequest(
			runnable.getRender().getIntField(RenderField.RENDERID), sentReq.getRequestEnvelope(), sourcesList);
		if (async)
		{
			int waitForSecs = sentReq.getIntParameter(CMUrlConstants.PARAM_WAITFOR[0], 0);
			if (waitForSecs > 0)
			{
				RenderWatcher watcher = RenderWatcher.construct(runnable.getRender().getIntField(RenderField.RENDERID));
				runnable.setRenderWatcher(watcher);
				threadPool.execute(runnable);
				watcher.waitForCompletion(waitForSecs);
			}
			else
			{
				threadPool.execute(runnable);
			}
		}
		else
		{
			runnable.run();
			// if there was an exception, push it to the render row
			if (runnable.getException() != null)
			{
				runnable.getRender().setException(runnable.getException());
			}
		}
		return runnable.getRender();
	}

	/**
	 * Ignores the async flag and always submits to the pool. The watcher is keyed on the incoming
	 * renderRow's ID. The exception check below sees only an exception the runnable has recorded
	 * by the time control returns here, such as during the wait.
	 */
	public IRenderRow runNextPageReport(String execType, ISCRequest sentReq, C8Connection c8Conn,
		IInputStreamFactory inFact, C8.PortalItem sourcesList, boolean async, IRenderRow renderRow) throws CMException
	{
		NextPageRunnable runnable = new NextPageRunnable(execType, sentReq, database, c8Conn, inFact, c8Configuration,
			tmpStore, configuration, sourcesList, threadPool, this, renderRow);
		this.c8Configuration.getMonitoringController().createPendingRequest(
			runnable.getRender().getIntField(RenderField.RENDERID), sentReq.getRequestEnvelope(), sourcesList);
		int waitForSecs = sentReq.getIntParameter(CMUrlConstants.PARAM_WAITFOR[0], 0);
		if (waitForSecs > 0)
		{
			RenderWatcher watcher = RenderWatcher.construct(renderRow.getIntField(RenderField.RENDERID));
			runnable.setRenderWatcher(watcher);
			threadPool.execute(runnable);
			watcher.waitForCompletion(waitForSecs);
		}
		else
		{
			threadPool.execute(runnable);
		}
		// if there was an exception, push it to the render row
		if (runnable.getException() != null)
		{
			runnable.getRender().setException(runnable.getException());
		}
		return runnable.getRender();
	}

	/**
	 * Same flow as runNextPageReport: always pooled, watched through the incoming renderRow's ID,
	 * and waiting only when waitfor is positive.
	 */
	public IRenderRow runChangeTab(String execType, ISCRequest sentReq, C8Connection c8Conn,
		IInputStreamFactory inFact, C8.PortalItem sourcesList, boolean async, IRenderRow renderRow) throws CMException
	{
		ChangeTabRunnable runnable = new ChangeTabRunnable(execType, sentReq, database, c8Conn, inFact, c8Configuration,
			tmpStore, configuration, sourcesList, threadPool, this, renderRow);
		this.c8Configuration.getMonitoringController().createPendingRequest(
			runnable.getRender().getIntField(RenderField.RENDERID), sentReq.getRequestEnvelope(), sourcesList);
		int waitForSecs = sentReq.getIntParameter(CMUrlConstants.PARAM_WAITFOR[0], 0);
		if (waitForSecs > 0)
		{
			RenderWatcher watcher = RenderWatcher.construct(renderRow.getIntField(RenderField.RENDERID));
			runnable.setRenderWatcher(watcher);
			threadPool.execute(runnable);
			watcher.waitForCompletion(waitForSecs);
		}
		else
		{
			threadPool.execute(runnable);
		}
		// if there was an exception, push it to the render row
		if (runnable.getException() != null)
		{
			runnable.getRender().setException(runnable.getException());
		}
		return runnable.getRender();
	}

	/**
	 * Has no waitfor handling. The async path queues the job and returns at once, and the
	 * exception copy after it applies to whichever path ran.
	 */
	public IRenderRow runDrillThroughPrompt(String execType, ISCRequest sentReq, Hashtable cachedSentPS_elems,
		SCUserSession user, C8Connection c8Conn, IInputStreamFactory inFact, String sourcesList,
		C8.PortalItem portalItem, IDrillthroughContext drillthroughContext, boolean async, String trueState,
		boolean startedFromDashboard) throws CMException
	{
		DrillThroughRunnable runnable = new DrillThroughRunnable(execType, sentReq, database, c8Conn, inFact,
			c8Configuration, tmpStore, configuration, sourcesList, portalItem, threadPool, drillthroughContext, this,
			trueState, startedFromDashboard);
		this.c8Configuration.getMonitoringController().createPendingRequest(
			runnable.getRender().getIntField(RenderField.RENDERID), sentReq.getRequestEnvelope(), portalItem);
		if (async)
		{
			threadPool.execute(runnable);
		}
		else
		{
			runnable.run();
		}
		// if there was an exception, push it to the render row
		if (runnable.getException() != null)
		{
			runnable.getRender().setException(runnable.getException());
		}
		return runnable.getRender();
	}

	/**
	 * Takes no async flag; the work always goes to the pool, with an optional bounded wait keyed
	 * on the runnable's own render ID.
	 */
	public IRenderRow runDrillUpDownReport(String execType, ISCRequest sentReq, Hashtable cachedSentPS_elems,
		C8Connection c8Conn, IInputStreamFactory inFact, C8.PortalItem sourcesList, IRenderRow render,
		IDrillUpDownParam drillUpDownParams, String trueState) throws CMException
	{
		DrillUpDownRunnable runnable = new DrillUpDownRunnable(execType, sentReq, database, c8Conn, inFact,
			c8Configuration, tmpStore, configuration, (String) null, sourcesList, threadPool, render,
			drillUpDownParams, trueState, this);
		this.c8Configuration.getMonitoringController().createPendingRequest(
			runnable.getRender().getIntField(RenderField.RENDERID), sentReq.getRequestEnvelope(), sourcesList);
		int waitForSecs = sentReq.getIntParameter(CMUrlConstants.PARAM_WAITFOR[0], 0);
		if (waitForSecs > 0)
		{
			RenderWatcher watcher = RenderWatcher.construct(runnable.getRender()
				.getIntField(RenderRow.RenderField.RENDERID));
			runnable.setRenderWatcher(watcher);
			threadPool.execute(runnable);
			watcher.waitForCompletion(waitForSecs);
		}
		else
		{
			threadPool.execute(runnable);
		}
		if (runnable.getException() != null)
		{
			runnable.getRender().setException(runnable.getException());
		}
		return runnable.getRender();
	}

	public void runScheduledReport(ISCRequest sentReq, C8Connection c8Conn, IInputStreamFactory inFact, String ppguid,
		C8.PortalItem portalItem, int[] targetUserIDs, String synchronizationThrottle, String m_scheduleString,
		SyncStrategyFactory syncStrategyFactory, MemoPartManager memoPartMgr) throws CMException
	{
		ScheduledReportRunnable runnable = new ScheduledReportRunnable(sentReq, database, c8Conn, inFact,
			c8Configuration, tmpStore, configuration, ppguid, portalItem, threadPool, targetUserIDs,
			synchronizationThrottle, m_scheduleString, this, memoPartMgr);
		// A scheduled run finishes on this thread before device sync starts, so every device is
		// told about a render that is already complete.
		runnable.run(); // always run scheduled reports synchronously.
		triggerSyncForUsers(targetUserIDs, runnable.getRender(), syncStrategyFactory);
	}

	public void setConfiguration(IConfiguration configuration)
	{
		this.configuration = configuration;
	}

	public void deleteRender(int renderID, int userID) throws CMException
	{
		// The user ID is passed through with the render ID; this class applies no other check.
		database.deleteRender(renderID, userID);
	}

	/**
	 * Looks up the portal item the render belongs to and removes that user's link to it, using the
	 * same 0 argument that setDashboard reads and writes.
	 */
	public void removeDashboard(int userID, int renderID) throws CMException
	{
		IRenderRow row = database.loadRender(renderID);
		database.removeUserPortalItem(userID, row.getIntField(RenderField.PORTALITEM_ID), 0);
	}

	/**
	 * Upserts the user's portal item, where -1 from getPortalItemID means there is no link yet. If
	 * ups is -1, a link is inserted. If ups is 7 and the render's item is 7, nothing is written.
	 * If ups is 7 and the item is 9, the link is updated to 9.
	 */
	public void setDashboard(int userID, int renderID) throws CMException
	{
		IRenderRow row = database.loadRender(renderID);
		int thatPortalItem = row.getIntField(RenderField.PORTALITEM_ID);
		int ups = database.getPortalItemID(userID, 0);
		if (ups != -1)
		{
			// update if there's a change...
			if (ups != thatPortalItem)
			{
				database.updateUserPortalItem(userID, thatPortalItem, 0);
			}
		}
		else
		{
			database.insertUserPortalItem(userID, thatPortalItem, 0);
		}
	}

	public void deleteRenders(int userID, CMIntSet arrCmMdFilteredIds) throws CMException
	{
		// Deletes one ID at a time; a CMException from any deletion stops the loop, and renders
		// already deleted stay deleted.
		if (arrCmMdFilteredIds.isEmpty())
			return;
		for (int i = 0; i < arrCmMdFilteredIds.getCount(); i++)
		{
			deleteRender(arrCmMdFilteredIds.get(i), userID);
		}
	}

	public IRenderRow describeRender(int renderID) throws CMException
	{
		// Unlike removeDashboard and setDashboard, this checks for a missing row and turns it into
		// a CMException carrying the ID as its argument.
		IRenderRow row = database.loadRender(renderID);
		if (row == null)
		{
			String msg = "invalid render ID: " + renderID;
			VM.log(CLASS, 2, msg);
			throw new CMException(1136, new String[] { Integer.toString(renderID) }, msg);
		}
		return row;
	}

	// emulate delivery of the report to the (affected) user devices
	public void triggerSyncForUsers(int[] targetUserIDs, IRenderRow render, SyncStrategyFactory syncStrategyFactory)
		throws CMException
	{
		VM.log(CLASS, 0, "attemping to trigger sync for " + targetUserIDs.length + " users.");

		// Users not found are skipped silently, and users without a CAM ID are logged and skipped.
		// Each device gets a strategy chosen by its own sync-strategy value, and all of them
		// receive the same render ID and label.
		for (int i = 0; i < targetUserIDs.length; i++)
		{
			User user = database.getUser(targetUserIDs[i]);
			if (user == null)
				continue;
			String camID = user.getCamID();
			if (camID == null)
			{
				VM.log(CLASS, 2, "no CAMID found for user: " + targetUserIDs[i]);
				continue;
			}
			List<Device> devicesByCamID = database.getDevicesByCamID(camID);
			for (Device tmpDevice : devicesByCamID)
			{
				ISyncStrategy syncStrategy = syncStrategyFactory.createSyncStrategy(tmpDevice.getSyncStrategy());
				syncStrategy.triggerSync(user, tmpDevice, render.getIntField(RenderField.RENDERID),
					render.getDisplayableLabel());
			}
		}
	}

	/**
	 * Makes three passes, each with a fresh CHBlobChunker that reads the chunk count again, and
	 * joins what each pass returns into one array. It returns an empty array when no pass yields
	 * chunks.
	 */
	public Chunk[] getRenderChunks(int renderID, int offset, int count) throws CMException
	{
		Chunk[] chunksReturned = new Chunk[0];
		for (int i = 0; i < 3; i++)
		{
			CHChunker chunker = new CHBlobChunker(database, renderID);
			int chunkCount = chunker.getChunkCount();
			if (offset < chunkCount)
			{
				Chunk[] tmpReturned = chunker.getChunks(offset, count);
				chunksReturned = appendChunks(chunksReturned, tmpReturned);
				// Once chunks have been taken, later passes read from the start. A count of -1
				// means no limit and is never reduced; otherwise the chunks just taken are
				// subtracted from it.
				offset = 0;
				if (count != -1)
				{
					count -= tmpReturned.length;
				}
			}
			else
			{
				// A pass that cannot reach the offset uses up its chunks from the offset. For
				// example, offset 5 with 3 chunks leaves offset 2 for the next pass; it never
				// drops below 0.
				offset = Math.max(0, offset - chunkCount);
			}
		}
		return chunksReturned;
	}

	/**
	 * Treats a null array as empty and always returns a new array, of length 0 when both inputs
	 * are empty.
	 */
	private Chunk[] appendChunks(Chunk[] x, Chunk[] y)
	{
		int xSize = x == null ? 0 : x.length;
		int ySize = y == null ? 0 : y.length;
		Chunk[] z = new Chunk[xSize + ySize];
		if (xSize > 0)
			System.arraycopy(x, 0, z, 0, xSize);
		if (ySize > 0)
			System.arraycopy(y, 0, z, xSize, ySize);
		return z;
	}

	/**
	 * Holds no resources to release, so this does nothing.
	 */
	public void dispose()
	{

	}

	/**
	 * Sizes the buffer from the file length cast to int and returns DigestUtils' lowercase hex MD5
	 * of it. A read failure is logged and yields null, and a close failure is only logged.
	 */
	public String generateMd5(File resource)
	{
		FileInputStream inStream = null;
		try
		{
			byte[] buff = new byte[(int) resource.length()];
			inStream = new FileInputStream(resource);
			inStream.read(buff);

			String locationMd5 = DigestUtils.md5Hex(buff);
			return locationMd5;
		}
		catch (IOException ex)
		{
			String msg = "failed to read file for md5 generation: " + ex.toString();
			VM.log(CLASS, 3, msg);
		}
		finally
		{
			if (inStream != null)
			{
				try
				{
					inStream.close();
				}
				catch (IOException ioe)
				{
					String msg2 = "problem closing file for md5 generation: " + resource.getName();
					VM.log(CLASS, 3, msg2);
				}
			}
		}
		return null;
	}

	public Set<String> getVisitedSearchPaths()
	{
		// The live set is returned, so changes made by callers are seen by everyone holding this
		// manager.
		return visitedSearchPaths;
	}

	/**
	 * Takes effect only for runnables that runReport creates after the call.
	 */
	public void setThrowPromptException(boolean throwIt)
	{
		this.throwPromptException = throwIt;
	}

	/**
	 * Uses the request body when it is non-empty, or a temp-store reference of the form
	 * "/tmp/<id>". For "/tmp/42", record 42 is loaded. Stored content is Base64 text of compressed
	 * UTF-8 bytes and is decoded and decompressed here.
	 */
	public String extractPromptAnswers(ISCRequest sentReq) throws IOException, CMException
	{
		String promptAnswerLocation = sentReq.getStringParameter(CMUrlConstants.PARAM_TEMP_STOREID, null);
		String content = sentReq.getStringParameter(CMUrlConstants.PARAM_CONTENT_BODY, null);

		// In case we got body content of zero length, set it to null so that we
		// can look for the promptAnswerLocation as well.
		if (content != null && content.length() == 0)
			content = null;

		if (promptAnswerLocation != null && promptAnswerLocation.startsWith("/tmp/"))
		{
			// A non-numeric suffix makes Integer.parseInt throw NumberFormatException, which this
			// method does not catch.
			int id = Integer.parseInt(promptAnswerLocation.substring(5));
			promptAnswerLocation = null;
			TempStorageObject tso = database.findTempStorageById(id);
			// Only the user who stored the answers (the record's name holds that user's id) reads them.
			if (!String.valueOf(sentReq.getSession().getUserId()).equals(tso.getTempName()))
				throw new CMException(1120, "temp storage " + id + " belongs to another user");

			String s = new String(tso.getContent(), "UTF-8");
			byte[] content2 = CMBase64.decode(s);
			content2 = CompressionHelper.decompress(content2);
			// When there is no body, the stored answers are used and the record is deleted. When a
			// body is also present, the stored answers still replace the body, but the record is
			// kept.
			if (content == null)
			{
				content = new String(content2, "UTF-8");
				database.removeTempStorage(tso);
			}
			else
			{
				content = new String(content2, "UTF-8");
			}
		}

		// URL-encoded prompt content gets decoded
		if (content != null && (content.startsWith("%3Cprompt") || content.startsWith("%3cprompt")))
		{
			// For example, "%3Cprompt%3E" decodes to "<prompt>". Only the upper- and lower-case C
			// spellings trigger decoding.
			content = URLDecoder.decode(content, "UTF-8");
		}
		// Logs the full answer content, or null when neither source supplied any.
		VM.log(CLASS, 0, "ExtracePromptAnswers return:" + content);
		return content;
	}

	/**
	 * Wraps the render ID in a renderID tag inside a render tag, built with SLHelper. For ID 12,
	 * the result holds 12 inside both tags.
	 */
	public String getRunRenderResponse(int renderID)
	{
		StringBuffer result = new StringBuffer();
		result.append(SLHelper.openTag("render"));
		result.append(SLHelper.openTag("renderID"));
		result.append(renderID);
		result.append(SLHelper.closeTag("renderID"));
		result.append(SLHelper.closeTag("render"));
		return result.toString();
	}

	/**
	 * Returns an empty string once the render is complete. Otherwise it returns a renderInProgress
	 * block with a fixed status, the Base64-encoded guid of this node, and a tracking value. For
	 * render 12 that value is "5;12;" followed by the encoded guid and ";1;working".
	 */
	public String getRunRenderStatus(int renderID)
	{
		StringBuffer result = new StringBuffer();
		if (!RenderWatcher.isRenderComplete(renderID, 0))
		{
			String guid = NodeID.getSelf().getGuid();
			String pp64guid = base64.encode(2, guid.getBytes());
			String ppsTrackingVal = "5;" + renderID + ";" + pp64guid + ";1;working"; 
			result.append(SLHelper.openTag("renderInProgress"));
				result.append(SLHelper.openTag("status"));
				result.append("inProgress");
				result.append(SLHelper.closeTag("status"));
			
				result.append(SLHelper.openTag("pp64guid"));
				result.append(pp64guid);
				result.append(SLHelper.closeTag("pp64guid"));
			
				result.append(SLHelper.openTag("pps_tracking"));
				result.append(ppsTrackingVal);
				result.append(SLHelper.closeTag("pps_tracking"));
				
			result.append(SLHelper.closeTag("renderInProgress"));
		}
		return result.toString();
	}
	
	/**
	 * runReport calls this once with the new render ID, before the report starts.
	 */
	public interface IBuxPromptSaver
	{
		public void savePrompt(int renderID);
	}
	/*
	 * The purpose of BuxPromptSaver is to save the BUX prompt answers
	 * for a render into the temp store.
	 */
	public static class BuxPromptSaver implements IBuxPromptSaver
	{
		/**
		 * The position of each store ID in this list is the index i used both in the temp path
		 * suffix and in the final store name.
		 */
		private List<String> buxPrompts;
		private IPersistenceStore tmpStore;
		private String tmpPath;
		
		/**
		 * Static factory that simply forwards to the protected constructor.
		 */
		public static BuxPromptSaver createBuxPromptSaver(List<String> buxPrompts, 
				                                   IPersistenceStore tmpStore, String tmpPath)
		{
			return new BuxPromptSaver(buxPrompts, tmpStore, tmpPath);
		}
		
		/**
		 * Protected, so subclasses can override readAnswer and saveAnswer, for example to read
		 * from a different place.
		 */
		protected BuxPromptSaver(List<String> buxPrompts, IPersistenceStore tmpStore,
								  String tmpPath)
		{
			this.buxPrompts = buxPrompts;
			this.tmpStore = tmpStore;
			this.tmpPath = tmpPath;
		}
		
		public void savePrompt(int renderID)
		{
			// copy over all of the BUX prompt answers from the temp store
			// to their store names for the given renderID
			for (int i = 0; i < buxPrompts.size(); i++)
			{
				String buxStoreID = buxPrompts.get(i);
				// With tmpPath "p" and two prompts, the answers are read from "p_0" and "p_1". A
				// prompt with no answer is skipped and does not shift the indexes of the others.
				String tempPath = tmpPath + "_" + i; // index
				String answer = readAnswer(tmpStore, tempPath);
				if (answer != null)
				{
					// save BUX prompt answer for this renderID
					saveAnswer(tmpStore, BuxPromptHelper.getPromptAnswersStoreName(renderID, i, buxStoreID), answer);
				}
			}
		}
		
		/**
		 * A read failure is logged and returns null, so savePrompt skips only that prompt and
		 * carries on with the rest.
		 */
		protected String readAnswer(IPersistenceStore tmpStore, String tempPath)
		{
			try
			{
				return TempStoreHelper.readString(tmpStore, tempPath, true);
			}
			catch (IOException e)
			{
				VM.log(CLASS, 3, "failed to read BUX prompt answer for " + tempPath, e);
			}
			return null;
		}
		
		/**
		 * Delegates straight to TempStoreHelper.saveString with no handling of its own.
		 */
		protected void saveAnswer(IPersistenceStore tmpStore, String tempPath, String answer)
		{
			TempStoreHelper.saveString(tmpStore, tempPath, answer);
		}
	}
}
