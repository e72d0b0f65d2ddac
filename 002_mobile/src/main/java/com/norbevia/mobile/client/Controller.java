/*
 * Connects the mobile service proxy, the saved options, the inbox and the client application, and
 * registers itself to receive their cookies, server responses, option changes and events. Logon
 * runs as an eight-step monitored task that reads server settings, gets a key, builds the cache,
 * checks the server version, loads and refreshes the inbox, and then posts event 7. Running or
 * drilling into a report asks the server for a render, then polls the inbox until the render
 * appears. After that, sharedOpenRenderLogic pushes the render onto the shared SceneManagerStack,
 * which the caller shows. The inbox is saved and loaded under a name built from the server URL and
 * the user name. Incoming events and server responses can switch the sync method, schedule a
 * delayed inbox refresh and start GPS warm-up.
 */
package com.norbevia.mobile.client;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIDs;
import com.norbevia.mobile.common.CMIntSet;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.CMUrlHelper;
import com.norbevia.mobile.common.ExceptionCracker;
import com.norbevia.mobile.common.ICredentialPrompter;
import com.norbevia.mobile.common.IResourceManager;
import com.norbevia.mobile.common.MobileServiceProxy;
import com.norbevia.mobile.configuration.HashtableConfiguration;
import com.norbevia.mobile.configuration.IConfiguration;
import com.norbevia.mobile.event.Event;
import com.norbevia.mobile.event.ICookieManager;
import com.norbevia.mobile.event.IEvent;
import com.norbevia.mobile.event.IEventListener;
import com.norbevia.mobile.event.IEventManager;
import com.norbevia.mobile.event.IServerResponseListener;
import com.norbevia.mobile.inbox.EmptyInbox;
import com.norbevia.mobile.inbox.IInboxSource;
import com.norbevia.mobile.inbox.S2Inbox;
import com.norbevia.mobile.location.LocationServices;
import com.norbevia.mobile.model.data.About;
import com.norbevia.mobile.model.data.Render;
import com.norbevia.mobile.model.ui.PreferredSyncHelper;
import com.norbevia.mobile.request.KeyResponseHandler;
import com.norbevia.mobile.task.CancellationException;
import com.norbevia.mobile.task.ICancellable;
import com.norbevia.mobile.task.IMonitorableTask;
import com.norbevia.mobile.task.IMonitorableTaskRunner;
import com.norbevia.mobile.task.ITaskMonitor;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.ISerializer;
import com.norbevia.mobile.vm.IVMCache;
import com.norbevia.mobile.vm.IVMPainter;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMInbox;
import com.norbevia.mobile.vm.VMOptions;
import com.norbevia.mobile.vm.VMRender;
import com.norbevia.mobile.vm.render.SceneManager;
import com.norbevia.mobile.vm.render.SceneManagerStack;

import java.util.Hashtable;

/**
 * A single instance acts as event listener, cookie manager, server response listener and options
 * listener; the constructor attaches it to the service proxy, the options and the event manager.
 */
public class Controller implements IEventListener, ICookieManager, IServerResponseListener, IOptionsListener
{
	private static final Class CLASS=Controller.class;
	
	private final MobileServiceProxy mobileService;
	private final IEventManager eventManager;
	private final VMOptions options;
	private final VMInbox inbox;
	private final IClientApplication clientApplication;
	private final IMonitorableTaskRunner monitorableTaskRunner;
	private final ISerializer serializer;
	private final IThreadPool threadPool;
	private final LocationServices locationServices;
	private final IResourceManager resourceManager;
	private GPSWarmUpTaskRunner gpsWarmUpRunner;
	private SceneManagerStack sceneManagerStack;
	private LeaseKeyChecker leaseKeyChecker;
	/**
	 * Starts as IVMCache.NULL and is replaced by the logon task or start(); sharedOpenRenderLogic
	 * and changeSyncMethodIfNecessary use whichever cache is current when they run.
	 */
	private IVMCache cache=IVMCache.NULL;
	/**
	 * Guards nextCallCancellable so that two setNextCall calls cannot both schedule a refresh.
	 */
	private final Object lock=new Object();

	/**
	 * Null until setSettings is called, either by the logon task or through the server response
	 * listener.
	 */
	private IConfiguration serverSettings;
	private About serverAbout;
	
	/**
	 * Holds the pending delayed refresh so the next setNextCall can cancel it before it schedules
	 * another one.
	 */
	private ICancellable nextCallCancellable=ICancellable.NULL;
	
	public Controller(IEventManager eventManager,VMOptions options,VMInbox inbox,IClientApplication clientApplication,MobileServiceProxy mobileService,IMonitorableTaskRunner monitorableTaskRunner,ISerializer serializer,IThreadPool threadPool,IResourceManager resourceManager)throws CMException
	{
		// Only options is checked, because the LeaseKeyChecker, the LocationServices and the
		// setters below all use it straight away.
		if (options==null) throw new NullPointerException("controller: options can't be null");
		this.eventManager=eventManager;
		this.options=options;
		this.inbox=inbox;
		this.clientApplication=clientApplication;
		this.mobileService=mobileService;
		this.monitorableTaskRunner=monitorableTaskRunner;
		this.leaseKeyChecker=new LeaseKeyChecker(eventManager,options);
		this.serializer=serializer;
		this.sceneManagerStack=new SceneManagerStack();
		this.threadPool=threadPool;
		this.locationServices=new LocationServices(clientApplication,options,eventManager);
		this.resourceManager=resourceManager;
		
		// Everything is registered on the service proxy before this class makes any request
		// through it.
		this.mobileService.addServerRequestModifier(locationServices);
		this.mobileService.addServerRequestModifier(this.inbox);
		this.mobileService.setCookieManager(this);
		this.mobileService.setLeaseKeyChecker(leaseKeyChecker);
		this.mobileService.setServerResponseListener(this);
		this.options.setPlatform(clientApplication.getPlatformID());
		this.options.setOptionsListener(this);
		
		// Built after locationServices, because it takes the value of getLocationServices().
		this.gpsWarmUpRunner=new GPSWarmUpTaskRunner(threadPool,options,clientApplication,getLocationServices(),resourceManager);
		// Registered last, so onEvent only receives events once every field is set.
		eventManager.addEventListener(this);
	}
	
	public LocationServices getLocationServices()
	{
		return this.locationServices;
	}
	
	/**
	 * Keeps the value in memory and also writes it to options; save() may throw CMException.
	 */
	public void setAbout(About about) throws CMException
	{
		this.serverAbout=about;
		this.options.setAbout(about);
		this.options.save();
	}
	
	public IConfiguration getServerSettings()
	{
		return this.serverSettings;
	}
	public About getServerAbout()
	{
		return this.serverAbout;
	}
	public SceneManagerStack getSceneManagerStack()
	{
		return this.sceneManagerStack;
	}
	
	/**
	 * Returns null when the server URL or the user name is missing, and every caller then skips
	 * load or save. With server "srv" and user "ann", the string "srv:ann.ibx" is encoded.
	 */
	private String getInboxName()
	{
		VM.log(CLASS,1,"Controller.getInboxName: ");
		if(this.options.getServerUrl()==null) return null;
		if(this.options.getUserName()==null) return null;
		VM.log(CLASS,1,"Controller.getInboxName: " +
				this.options.getServerUrl() + ":" + this.options.getUserName());
		return CMUrlHelper.encodeUrl(this.options.getServerUrl() + ":" + this.options.getUserName() + ".ibx");					
	}

	public IMonitorableTaskRunner getMonitorableTaskRunner()
	{
		return this.monitorableTaskRunner;
	}
	
	/**
	 * Bit flags tested with & in the logon task; they can be combined by OR.
	 */
	public static int LOGON_OPTION_DEFAULT = 0;
	public static int LOGON_OPTION_IGNORE_VERSION_RESTRICTIONS = 1;
	
	public void logon(final ICredentialPrompter credentialPrompter) throws CMException
	{
		logon(credentialPrompter, LOGON_OPTION_DEFAULT);
	}
	
	/**
	 * Prompts with the current URL as the default, and a null or empty answer ends the call
	 * without starting a task. The URL is saved before the task runs, so it stays saved even if
	 * logon then fails.
	 */
	public void logon(final ICredentialPrompter credentialPrompter, final int logonOptions) throws CMException
	{
		VM.log(CLASS,1,"logon requested; offer prompt for server...");
		String serverUrl=credentialPrompter.promptServerUrl(options.getServerUrl(),null);
		if (serverUrl==null || serverUrl.length()==0) return;
		VM.log(CLASS,1,"setting the serverUrl to: " + serverUrl);
		options.setServerUrl(serverUrl,true);
		options.save();
		VM.log(CLASS,1,"Running the monitorable task to log in...");

		IMonitorableTask t=new LogonMonitorableTask(logonOptions, credentialPrompter);

		VM.log(CLASS,1,"Created task to log in...");
		monitorableTaskRunner.run(t);
		VM.log(CLASS,1,"Submitted task to run...");
	}

	/**
	 * Each run calls nextStep eight times, which matches totalSteps().
	 */
	private final class LogonMonitorableTask implements IMonitorableTask.SteppedMonitorableTask {
		private final int logonOptions;
		private final ICredentialPrompter credentialPrompter;
		
		private LogonMonitorableTask(int logonOptions, ICredentialPrompter credentialPrompter) {
			this.logonOptions = logonOptions;
			this.credentialPrompter = credentialPrompter;
		}

		public String getInitialText1ID() { return CMIDs.LOGON_1; }
		public String getInitialText2ID() { return CMIDs.LOGON_2; }
		public String getInitialButtonTextID() { return CMIDs.LOGON_BUTTON; }
		
		public Object run(ITaskMonitor taskMonitor) throws CMException {
			try {
				VM.log(CLASS, 1, "logging on...");
				taskMonitor.nextStep();
				Hashtable serverSettings;
				// Authentication state 0 passes false to getSettings; any other state passes true.
				if (options.getAuthenticationState() == 0)
					serverSettings = mobileService.getSettings(false, taskMonitor);
				else
					serverSettings = mobileService.getSettings(true, taskMonitor);
				taskMonitor.nextStep();
				final KeyResponseHandler krh = mobileService.getKey(taskMonitor,
						clientApplication.getPlatformID());
				taskMonitor.nextStep();
				// The cache must be rebuilt from this key before cleanCache and
				// changeSyncMethodIfNecessary run, because both of them use the cache.
				cache = clientApplication
						.createCache(krh.getKeyType(), krh.getKey());
				
				setCacheEncryptionValue(krh, options);
				setSettings(new HashtableConfiguration(serverSettings));
				
				// Stale cache files are removed only in authentication states 1 and 2, and only
				// when the cache can be written.
				if (options.getAuthenticationState() == 1
						|| options.getAuthenticationState() == 2) {
					if (cache.canWrite()) {
						cleanCache();
					}
				}
				taskMonitor.nextStep();
				About about;
				about = mobileService.getAbout(taskMonitor, false);
				taskMonitor.nextStep();
				// Check version
				if ((logonOptions & LOGON_OPTION_IGNORE_VERSION_RESTRICTIONS) == 0)
				{
					int serverMinor2Version=-1;
					int serverMinor3Version=-1;
					try
					{
						int serverMajorVersion=Integer.parseInt(about.versionMajor);
						int serverMinorVersion=Integer.parseInt(about.versionMinor);
						if (about.versionMinor2 != null)
						{
							serverMinor2Version=Integer.parseInt(about.versionMinor2);
						}
						if (about.versionMinor3 != null)
						{
							serverMinor3Version=Integer.parseInt(about.versionMinor3);
						}
						
						boolean serverIsOlder=false;
						
						if ((serverMajorVersion < 11) ||
							(serverMajorVersion == 11 && serverMinorVersion < 2))
						{
							// Server older than 11.2.x.x
							serverIsOlder=true;
						}
						else if (serverMajorVersion == 11 && serverMinorVersion == 2)
						{
							// Server = 11.2.x.x
							if (serverMinor2Version < 2)
							{
								// Server = 11.2.0.x or 11.2.1.x
								serverIsOlder=true;
							}
							else if (serverMinor2Version == 2 && serverMinor3Version < 2)
							{
								// Server = 11.2.2.0 or 11.2.2.1
								serverIsOlder=true;
							}
						}					
						// Logs off before throwing, so a rejected server leaves the client in the
						// logged-off state.
						if (serverIsOlder)
						{
							logoff();
							throw new CMException(2026);
						}
					}
					catch (NumberFormatException nfe)
					{
						// Parsing a null major or minor part, or any non-numeric part, throws
						// NumberFormatException, which ends up here.
						throw new CMException(2010,"Could not parse the server version");
					}
				}
				// The About data is stored and saved only after it has passed the version check.
				setAbout(about);
				taskMonitor.nextStep();

				// Passes false because the inbox is refreshed explicitly a few steps below.
				changeSyncMethodIfNecessary(false);

				// If the inbox fails to load, the failure is logged and logon continues with the
				// inbox as it is.
				try {
					VM.log(CLASS, 2, "Attempting to load inbox");
					final String filename = getInboxName();
					VM.log(CLASS, 2, "Ok, this is what we are looking for: " + filename);
					if (filename != null)
						serializer.load(inbox, filename);
				} catch (CMException e) {
					VM.log(CLASS, 2, "couldn't load inbox");
				}

				taskMonitor.setDescriptions(CMIDs.DOWNLOADING_1,
						CMIDs.DOWNLOADING_2, CMIDs.DOWNLOADING_BUTTON);
				inbox.getInboxSource().refresh(taskMonitor);

				taskMonitor.nextStep();

				clientApplication.onLogon();
				taskMonitor.nextStep();

				// FALSE means onEvent starts GPS warm-up for this event without raising the
				// new-renders alert.
				eventManager.postEvent(new Event(this, 7,
						Boolean.FALSE));
				
				VM.log(CLASS, 0, "finished logging on");
				return null;
			} catch (final CMException cme) {
				VM.log(CLASS, 1, 
						"Controller.logon(...).new SteppedMonitorableTask() {...}.run: " + 
						"CMException thrown: " + cme);
				// Error 1175 logs off first; every CMException is then rethrown to the runner.
				if (cme.getErrorCode() == 1175) {
					logoff();
				}
				throw cme;
			} catch (final CancellationException ce) {
				// In authentication state 0 a cancellation is swallowed and the task returns null;
				// otherwise it propagates.
				VM.log(CLASS, 1, "Controller.logon(...).new SteppedMonitorableTask() cancelled!");
				VM.log(CLASS, 1, "Authstate: " + options.getAuthenticationState() + " =? " + 
						0);
				if (options.getAuthenticationState() == 0) {
					return null;
				} else {
					throw ce;
				}
			} catch (final java.lang.RuntimeException re) {
				VM.log(CLASS, 1, 
						"Controller.logon(...).new SteppedMonitorableTask() {...}.run: " + 
						"RuntimeException thrown: " + re);
				// In state 0, logon is called again: it prompts for the server URL again and
				// submits a new task, and this task returns null.
				if (options.getAuthenticationState() == 0) {
					logon(credentialPrompter, logonOptions);
					return null;
				} else {
					throw re;
				}
			} catch (final java.lang.Throwable re) {
				VM.log(CLASS, 1, 
						"Controller.logon(...).new SteppedMonitorableTask() {...}.run: " + 
						"Throwable thrown: " + re);
				// The same retry happens in state 0; in other states the throwable is wrapped in a
				// CMException with code 2007.
				if (options.getAuthenticationState() == 0) {
					logon(credentialPrompter, logonOptions);
					return null;
				} else {
					throw new CMException(2007, re);
				}
			}
		}

		/**
		 * Deletes every .db or .dbz cache entry whose embedded user ID differs from
		 * options.getUserID(), and leaves all other files alone.
		 */
		private void cleanCache() throws CMException  {
			final IVMCache.Entry[] entries = cache.list();
			int i = 0;
			for (; i < entries.length; i++) {
				if (!entries[i].filename.endsWith(".db")
						&& !entries[i].filename.endsWith(".dbz"))
					continue;
				// the user id sits between the first two dots of the file name
				int userID = -1;
				// The second dot is searched from dot1+2, so at least one character must lie
				// between the dots. For "x.42.db", dot1 is 1, dot2 is 4, and the ID is "42".
				final int dot1 = entries[i].filename.indexOf('.');
				if (dot1 >= 0) {
					final int dot2 = entries[i].filename.indexOf('.', dot1 + 2);
					if (dot2 >= dot1 + 2) {
						try {
							userID = Integer.parseInt(entries[i].filename.substring(
									dot1 + 1, dot2));
						} catch (NumberFormatException nfe) {
						}
					}
				}

				// An ID that cannot be parsed stays -1, so the entry is kept only when getUserID()
				// equals "-1".
				if (options.getUserID().equalsIgnoreCase(
						String.valueOf(userID))) {
					continue;
				}
				// A failed delete is logged, and the loop goes on to the next entry.
				try {
					cache.delete(entries[i].filename);
					VM.log(CLASS, 1,
									"deleted cache entry '"
											+ entries[i].filename + "'");
				} catch (final java.lang.Throwable t) {
					VM.log(CLASS, 2,
									"error deleting cache entry '"
											+ entries[i].filename + "'", t);
				}
			}
		}
		
		public int totalSteps() {
			return 8;
		}
	}
	
	/**
	 * The mode picks both the server call and the progress texts in RunReportTask.
	 */
	public final static int MODE_RUN=1;
	public final static int MODE_DRILLTHROUGH=2;
	public final static int MODE_DRILL_UP=3;
	public final static int MODE_DRILL_DOWN=4;
	
	/**
	 * Asks the server for a render, then polls the inbox until the render appears or the request
	 * is gone, and finally opens it through sharedOpenRenderLogic.
	 */
	private class RunReportTask implements IMonitorableTask, IEventListener,ICancellable
	{	
		private final Class CLASS=RunReportTask.class;
		
		private final IResourceManager resourceManager;
		private final int mode;
		private final String pathOrContext;
		private final int sourceRenderID;
		private final int widgetId;
		private final int pageIndex;
		/**
		 * run waits on this monitor, while onEvent and cancel notify it to end the wait early.
		 */
		private final Object lock=new Object();

		public RunReportTask(IResourceManager resourceManager,int mode,String pathOrContext)
		{
			this.resourceManager=resourceManager;
			this.mode=mode;
			this.pathOrContext=pathOrContext;
			// These defaults are never read by the run or drill-through modes; only the drill up
			// and drill down calls pass the three values on.
			this.sourceRenderID=-1;
			this.widgetId=-1;
			this.pageIndex=0;
		}

        public RunReportTask(IResourceManager resourceManager,int mode,String context, int sourceRenderId, int widgetId, int pageIndex)
        {
            this.resourceManager=resourceManager;
            this.mode=mode;
            this.pathOrContext=context;
            this.sourceRenderID=sourceRenderId;
            this.widgetId=widgetId;
            this.pageIndex=pageIndex;
        }
		
		/**
		 * A mode outside the four constants gives null text IDs.
		 */
		public String getInitialText1ID()
		{
			switch(mode)
			{
			case MODE_RUN:
				return CMIDs.COMPILE_REPORT_1;
			case MODE_DRILLTHROUGH:
				return CMIDs.DRILL_THROUGH_1;
			case MODE_DRILL_UP:
				return CMIDs.DRILL_UP_1;
			case MODE_DRILL_DOWN:
				return CMIDs.DRILL_DOWN_1;
			default:
				return null;
			}
		}
		
		public String getInitialText2ID()
		{
			switch(mode)
			{
			case MODE_RUN:
				return CMIDs.COMPILE_REPORT_2;
			case MODE_DRILLTHROUGH:
				return CMIDs.DRILL_THROUGH_2;
			case MODE_DRILL_UP:
				return CMIDs.DRILL_UP_2;
			case MODE_DRILL_DOWN:
				return CMIDs.DRILL_DOWN_2;
			default:
				return null;
			}
		}
		
		public String getInitialButtonTextID()
		{
			switch(mode)
			{
			case MODE_RUN:
				return CMIDs.COMPILE_REPORT_BUTTON;
			case MODE_DRILLTHROUGH:
				return CMIDs.DRILL_THROUGH_BUTTON;
			case MODE_DRILL_UP:
				return CMIDs.DRILL_UP_BUTTON;
			case MODE_DRILL_DOWN:
				return CMIDs.DRILL_DOWN_BUTTON;
			default:
				return null;
			}
		}
		
		public Object run(ITaskMonitor taskMonitor)throws CMException
		{
			VM.log(CLASS, 0, "begin run report task for '" + pathOrContext + "'");
			
			// For a mode outside the four constants, render stays null and run returns null.
			Render render=null;
			if(mode==MODE_RUN)
			{
				render=mobileService.runReport(pathOrContext,taskMonitor);
			}
			else if(mode==MODE_DRILLTHROUGH)
			{
				render=mobileService.drillThroughReport(pathOrContext,taskMonitor);
			} else if (mode == MODE_DRILL_UP)
			{
			    render=mobileService.drillUpDownReport(sourceRenderID, "UP", pathOrContext, widgetId, pageIndex, taskMonitor);
			} else if (mode == MODE_DRILL_DOWN)
			{
			    render=mobileService.drillUpDownReport(sourceRenderID, "DOWN", pathOrContext, widgetId, pageIndex, taskMonitor);
			}

			
			VM.log(CLASS, 0, "ran report for '" + pathOrContext + "'");
			
			// When the server returns no render, the task returns null, and the callers only log
			// "no stack".
			if(render==null) return null;
			
			if(mode==MODE_RUN)
				taskMonitor.setDescriptions(CMIDs.DOWNLOAD_REPORT_1,CMIDs.DOWNLOAD_REPORT_2,CMIDs.DOWNLOAD_REPORT_BUTTON);
			else
				taskMonitor.setDescriptions(CMIDs.DOWNLOAD_REPORT_1,CMIDs.PROGRESS_PLEASE_WAIT,CMIDs.DOWNLOAD_REPORT_BUTTON);
			// Registering this object means a user cancel calls cancel(), which wakes the wait so
			// that throwIfCancelled runs at once.
			taskMonitor.setCancellableObject(this);
			
			boolean found=false;
			// The loop ends only through a break or through the exception from throwIfCancelled.
			// Each pass checks, in order: the item is in the inbox, then the render is still
			// "inProgress" (its status is updated), then the requested render status is -1.
			while(true)
			{
				taskMonitor.throwIfCancelled();
				
				VM.log(CLASS, 0, "sleeping...");
				synchronized(lock)
				{
					// Waits at most 5000 ms per pass, so the inbox is checked at least every five
					// seconds even without a notify. Interrupts are ignored.
					try { lock.wait(5000); } catch(InterruptedException e) { }
				}
				
				if(null!=inbox.findItemFromRenderID(render.renderID))
				{
					VM.log(CLASS, 0, "found render " + render.renderID);
					found=true;
					break;
				}
				else if (render.inProgress.getStatus().equals("inProgress"))
				{
					mobileService.updateInProgressStatus(render,taskMonitor);
				}
				else if (inbox.getRequestedRenderStatus(render.renderID)==-1)
                {
                    VM.log(CLASS, 2, "Render deleted while running report: " + render.renderID);
                    found=true;
                    break;
                }
				
				VM.log(CLASS, 0, "didn't find render " + render.renderID);
			}
			// Clears the requested render status and unregisters the cancellable before the render
			// is opened.
			inbox.clearRequestedRenderStatus();
			taskMonitor.setCancellableObject(ICancellable.NULL);
			
			SceneManagerStack sceneManagerStack=null;
			if(found)
			{
				if(mode==MODE_RUN)
				{
				    taskMonitor.setDescriptions(CMIDs.OPEN_1,CMIDs.OPEN_2,CMIDs.OPEN_BUTTON);
				}
				else
				{
				    taskMonitor.setDescriptions(CMIDs.OPEN_1,CMIDs.PROGRESS_PLEASE_WAIT,CMIDs.OPEN_BUTTON);
				}
				
				VM.log(CLASS, 0, "start: setting up scene");
				// Always opens page 0 of the new render.
				sceneManagerStack=sharedOpenRenderLogic(taskMonitor,render.renderID,0,resourceManager);
				VM.log(CLASS, 0, "end: setting up scene");
			}
			else
			{
				VM.log(CLASS, 0, "no scene; user must have cancelled");
			}
			return sceneManagerStack;
		}
		
		/**
		 * An event with code 3 wakes the waiting run loop; other codes are only logged.
		 */
		public void onEvent(IEvent event)
		{
			switch(event.getCode())
			{
			case 3:
			    VM.log(CLASS,0,"received 'inbox loaded' event");
			    synchronized(lock)
			    {
			        lock.notifyAll();
			    }
				break;
			default:
				VM.log(CLASS,0,"received " + event.getCode() + " event");
				break;
			}
		}

		public void cancel()
		{
			VM.log(CLASS,0,"cancelled");
			synchronized(lock)
			{
				lock.notifyAll();
			}
		}
	}
	
	/**
	 * Waits for one page of a render that is already in the inbox, then opens that page.
	 */
	private class RunReportPageTask implements IMonitorableTask,IEventListener,ICancellable
	{
		private final Class CLASS=RunReportPageTask.class;
		
		final int renderID;
		final int pageIndex;
		private final Object lock=new Object();

		public RunReportPageTask(int renderID,int pageIndex)
		{
			this.renderID=renderID;
			this.pageIndex=pageIndex;
		}
		
		public Object run(ITaskMonitor taskMonitor)throws CMException
		{
			taskMonitor.setDescriptions(CMIDs.DOWNLOAD_REPORT_1,CMIDs.DOWNLOAD_REPORT_2,CMIDs.DOWNLOAD_REPORT_BUTTON);
			taskMonitor.setCancellableObject(this);
			
			boolean found=false;
			VMRender renderWithThatPage=null;
			while(true)
			{
				taskMonitor.throwIfCancelled();
				
				VM.log(CLASS, 0, "sleeping...");
				synchronized(lock)
				{
					try { lock.wait(5000); } catch(InterruptedException e) { }
				}

				// ITaskMonitor.NULL keeps the polling lookup from moving the visible progress.
				renderWithThatPage=inbox.getRenderByRenderID(renderID,pageIndex,ITaskMonitor.NULL,false);
				if(renderWithThatPage!=null)
				{
					VM.log(CLASS, 0, "found render " + renderID);
					found=true;
					// Unregisters the cancellable before opening, so a cancel during the open no
					// longer notifies this lock.
					taskMonitor.setCancellableObject(ICancellable.NULL);
					
					SceneManagerStack sceneManagerStack=null;
					if(found)
					{
					    taskMonitor.setDescriptions(CMIDs.OPEN_1,CMIDs.OPEN_2,CMIDs.OPEN_BUTTON);
					    VM.log(CLASS, 0, "start: setting up scene");
					    sceneManagerStack=sharedOpenRenderLogic(taskMonitor,renderID,pageIndex,resourceManager);
						VM.log(CLASS, 0, "end: setting up scene");
					}
					else
					{
						VM.log(CLASS, 0, "no scene; user must have cancelled");
					}
					return sceneManagerStack;
				}
				
				VM.log(CLASS, 0, "didn't find render " + renderID);
			}
		}
		
		public String getInitialText1ID()
		{
			return CMIDs.COMPILE_REPORT_1;
		}
		
		public String getInitialText2ID()
		{
			return CMIDs.COMPILE_REPORT_2;
		}
		
		public String getInitialButtonTextID()
		{
			return CMIDs.COMPILE_REPORT_BUTTON;
		}
		
		public void onEvent(IEvent event)
		{
			switch(event.getCode())
			{
			case 3:
				VM.log(CLASS,0,"received 'inbox loaded' event");
				synchronized(lock)
				{
					lock.notifyAll();
				}
				break;
			default:
				VM.log(CLASS,0,"received " + event.getCode() + " event");
				break;
			}
		}

		public void cancel()
		{
			VM.log(CLASS,0,"cancelled");
			synchronized(lock)
			{
				lock.notifyAll();
			}
		}
	}
	
	/**
	 * The runner returns run()'s result, which is the shared SceneManagerStack or null; only a
	 * non-null stack is shown.
	 */
	public void runReport(IResourceManager resourceManager,String storeID)throws CMException
	{
		VM.log(CLASS, 0, "begin: runReport");

		RunReportTask rrt=new RunReportTask(resourceManager,MODE_RUN,storeID);
		SceneManagerStack sceneManagerStack=(SceneManagerStack)monitorableTaskRunner.run(rrt);
		if(sceneManagerStack==null)
		{
			VM.log(CLASS, 0, "no stack; showing tooltip");
		}
		else
		{
			VM.log(CLASS, 0, "displaying render");
			clientApplication.showRender(sceneManagerStack);
		}
		VM.log(CLASS, 0, "end: runReport");
	}
	
	/**
	 * The mode is handed straight to RunReportTask, which reads sourceRenderID, widgetId and
	 * pageIndex only for MODE_DRILL_UP and MODE_DRILL_DOWN.
	 */
	public void drillUpDown(IResourceManager resourceManager,int sourceRenderID, int mode, String context, int widgetId, int pageIndex)throws CMException
	{
		VM.log(CLASS, 0, "begin: runDrillUpDown");

		RunReportTask rrt=new RunReportTask(resourceManager, mode, context, sourceRenderID, widgetId, pageIndex);
		SceneManagerStack sceneManagerStack=(SceneManagerStack)monitorableTaskRunner.run(rrt);
		if(sceneManagerStack==null)
		{
			VM.log(CLASS, 0, "no stack; showing tooltip");
		}
		else
		{
			VM.log(CLASS, 0, "displaying render");
			clientApplication.showRender(sceneManagerStack);
		}
		VM.log(CLASS, 0, "end: runDrillUpDown");
	}

	public void drillThrough(IResourceManager resourceManager,String context)throws CMException
	{
		VM.log(CLASS, 0, "begin: runReport");
		
		RunReportTask rrt=new RunReportTask(resourceManager,MODE_DRILLTHROUGH,context);
		SceneManagerStack sceneManagerStack=(SceneManagerStack)monitorableTaskRunner.run(rrt);
		if(sceneManagerStack==null)
		{
			VM.log(CLASS, 0, "no stack; showing tooltip");
		}
		else
		{
			VM.log(CLASS, 0, "displaying render");
			clientApplication.showRender(sceneManagerStack);
		}
		VM.log(CLASS, 0, "end: runReport");
	}
	
	/**
	 * Takes three progress steps: fetch the render, push it, then paint the page. It returns the
	 * controller's own sceneManagerStack field, which openRenderByID compares by identity.
	 */
	private SceneManagerStack sharedOpenRenderLogic(ITaskMonitor taskMonitor, int renderID, int pageIndex, IResourceManager resourceManager) throws CMException
	{
		// The lease is checked only when the current inbox source enforces leases; an expired
		// lease logs off and throws 2023.
		if (inbox.getInboxSource().enforceLeases() && leaseKeyChecker.isLeaseExpired())
		{
			VM.log(CLASS,3,"lease has expired");
			logoff();
			throw new CMException(2023);
		}
		
		VMRender render = inbox.getRenderByRenderID(renderID,pageIndex,taskMonitor,false);
		
		if (render == null)
			throw new CMException(1160, "failed to get the report from the inbox.");

		inbox.markRenderAsOpened(render.getMeta().renderID,true);
		taskMonitor.throwIfCancelled();
		taskMonitor.nextStep();

		SceneManager currentSceneManager = sceneManagerStack.peek();
		if (currentSceneManager!=null && currentSceneManager.getRender()!=null && currentSceneManager.getRender().getRenderId()==renderID) {
		}
		// Each open pushes a new entry onto the shared stack, even when the top entry already
		// holds the same render.
		sceneManagerStack.pushRender(options,render,resourceManager,clientApplication,cache,mobileService);
		taskMonitor.throwIfCancelled();
		taskMonitor.nextStep();
		
		// determine the viewport size and get the painter for the render
		int cxViewport = clientApplication.getScreenDimensions().x;
		int cyViewport = clientApplication.getScreenDimensions().y;
	    IVMPainter painter = clientApplication.getPainter(render,cache);
	    // The page is laid out for the current screen size with the painter the client application
	    // gives for this render and cache.
	    sceneManagerStack.peek().gotoPage(pageIndex,cxViewport,cyViewport,painter,null,240,taskMonitor);
		taskMonitor.throwIfCancelled();
		taskMonitor.nextStep();

		return sceneManagerStack;
	}
	
	public void openRenderByID(int renderID, IResourceManager resourceManager)
	{
		openRenderByID(renderID, 0, resourceManager);
	}
	
	/**
	 * If the render is marked deleted and the page exists, the report is run again from its
	 * storeID. If the page is missing but page 0 exists, RunReportPageTask waits for the page.
	 * Every other case opens the render directly.
	 */
	public void openRenderByID(final int renderID, final int pageIndex,final IResourceManager resourceManager)
	{
		SceneManagerStack rc=null;
		
		// determine which task to run based on the state of the render,page
		// in the inbox. The logic for this is in the Inbox itself.
		IMonitorableTask theTask=null;
		try
		{
			if(inbox.isDeletedRender(renderID)){
				if(inbox.checkIfRenderExists(renderID,pageIndex)){
					VMRender deletedRender=inbox.getRenderByRenderID(renderID,pageIndex,ITaskMonitor.NULL,true);
					if(deletedRender!=null)
						theTask=new RunReportTask(resourceManager, MODE_RUN, deletedRender.getMeta().storeID);
				}
			}else if(!inbox.checkIfRenderExists(renderID,pageIndex)) // page not present yet, but the render is
			{
				if(inbox.checkIfRenderExists(renderID,0))
					theTask=new RunReportPageTask(renderID,pageIndex);
			}
			// Also reached when a deleted render is not found or the page is missing together with
			// page 0, so the direct open runs and may throw 1160.
			if(theTask==null) // default - skip over any PAGE-related logic
			{
				theTask=new IMonitorableTask.SteppedMonitorableTask()
				{
					public int totalSteps() { return 6; }
					
					public String getInitialText1ID() { return CMIDs.OPEN_1; }
					public String getInitialText2ID() { return CMIDs.OPEN_2; }
					public String getInitialButtonTextID() { return CMIDs.OPEN_BUTTON; }
					
					public Object run(ITaskMonitor taskMonitor) throws CMException
					{		
						return sharedOpenRenderLogic(taskMonitor,renderID,pageIndex,resourceManager);
					}
				};
			}			
			rc=(SceneManagerStack)monitorableTaskRunner.run(theTask);
		}
		catch(Throwable t)
		{
			// Any failure while choosing or running the task goes to onException, and nothing is
			// shown.
			if(clientApplication!=null) clientApplication.onException("openRender",t);
			return;
		}
		try
		{
			// Shows the stack only when the task returned this controller's own stack.
			if(rc!=null && rc==sceneManagerStack)
				clientApplication.showRender(sceneManagerStack);
			else
				VM.log(CLASS, 2, "2019 - null or invalid sceneManagerStack");
		}
		catch(Throwable t)
		{
			if(clientApplication!=null) clientApplication.onException("openRender",t);
		}
	}
	
	/**
	 * Builds the body from sections split by dashed lines: a prompt, a fixed header, the error
	 * data when it is given, the exception when it is given, and then dumps of the options, the
	 * service and the client.
	 */
	public void composeDiagnosticEmail(Throwable ex,ExceptionCracker.Data data)
	{
		StringBuffer sb=new StringBuffer();
		sb.append("(Provide additional details here.)\n\n");	    
		
		sb.append("-------\n");
		sb.append("IBM Norbevia Mobile 11.2.7 for RIM OS ?\n");
	    if(data!=null)
	    {
			sb.append("-------\n");
	    	sb.append("Error '" + data.errorCodeString + "' (" + data.errorCode + ")\n");
	    	sb.append(data.message + "\n");
	    	sb.append(data.details + "\n");
	    }
	    if(ex!=null)
	    {
			sb.append("-------\n");
	    	sb.append(ex.toString() + "\n");
	    }

	    sb.append("-------\n");
		options.dump(sb);
	    sb.append("-------\n");
		mobileService.dump(sb);
	    sb.append("-------\n");
		clientApplication.dump(sb);

		clientApplication.composeEmail("Go! Mobile Diagnostics",sb.toString());
	}

	public void logoff() throws CMException
	{
		VM.log(CLASS, 1, "Logging off...");
		try {
			// The inbox is saved before clearServerState, so its name comes from the options that
			// are still set; a save failure is ignored.
			final String filename = getInboxName();
			if (filename != null)
				serializer.save(inbox, filename);
		} catch (CMException e) {
		}

		options.clearServerState();
		options.setDemoMode(false, null);
		options.save();
		// From here on the inbox source is the empty one until a sync method or demo source is set
		// again.
		inbox.setInboxSource(EmptyInbox.instance);

		clientApplication.onLogoff();
	}

	public void refreshInbox(ITaskMonitor taskMonitor) throws CMException
	{
		VM.log(CLASS, 1, "Refreshing inbox...");
		inbox.getInboxSource().refresh(taskMonitor);
	}

	public void refreshInbox(boolean showMonitor) throws CMException
	{
		VM.log(CLASS, 1, "Refreshing inbox; show monitor? " + showMonitor);
		// With no monitor the refresh runs on the calling thread with a null monitor; with a
		// monitor it runs through the task runner and then raises the refreshed alert.
		if (!showMonitor) {
			refreshInbox(null);
		} else {
			monitorableTaskRunner.run(new IMonitorableTask()
			{
				public String getInitialText1ID() { return CMIDs.DOWNLOADING_1; }
				public String getInitialText2ID() { return CMIDs.DOWNLOADING_2; }
				public String getInitialButtonTextID() { return CMIDs.DOWNLOADING_BUTTON; }
	
				public Object run(ITaskMonitor taskMonitor) throws CMException
				{		
					VM.log(CLASS, 1, "refreshing inbox");

					refreshInbox(taskMonitor);
					
					VM.log(CLASS, 1, "refreshed inbox");
					
					// notify anyone who's interested in this
					clientApplication.triggerInboxRefreshedAlert();
					
					return null;
				}
			});
		}
	}

	/**
	 * Restores state at startup. It loads the saved inbox and applies any demo source or cache; in
	 * authentication states 1 and 2 it rebuilds the cache, picks the sync method and warms up GPS.
	 * It then posts events 11, 10 and 7.
	 */
	public void start(IInboxSource demoInboxSource,IVMCache demoCache,final String demoInboxName) throws CMException
	{
		final String filename = getInboxName();
		if (filename != null) {
			try {
				serializer.load(inbox, filename);
			} catch (CMException e) {
				VM.log(CLASS, 3,
						"couldn't load inbox", e);
			}
		}
		if (demoInboxSource != null)
			setDemoInbox(demoInboxSource, demoInboxName);
		// In states 1 and 2 the block below replaces this demo cache again.
		if (demoCache != null)
			cache = demoCache;
		
		if (options.getAuthenticationState() == 1	
				|| options.getAuthenticationState() == 2) {
			// Cache encryption 1 needs a key from the server; any failure while fetching it or
			// building the cache leads to logoff.
			if (options.getCacheEncryption() == 1) {
				try {
					VM.log(CLASS, 0, "getting key...");
					final KeyResponseHandler krh = mobileService.getKey(null,
							clientApplication.getPlatformID());
					VM.log(CLASS, 0, "creating cache...");
					cache = clientApplication.createCache(
							krh.getKeyType(), krh.getKey());
				} catch (final Exception e) {
					VM.log(CLASS, 1, "lease has expired");
					logoff();
				}
			} else {
				VM.log(CLASS, 0, "creating cache...");
				cache = clientApplication.createCache(
						CMUrlConstants.KEY_NONE, null);
			}

			changeSyncMethodIfNecessary(false);

			// kick off a thread to warm up the gps
			gpsWarmUpRunner.start();
		}
		
		// Runs in every authentication state, after the cache and inbox source are set up.
		locationServices.refreshState(options.getUseLocation());
		
		// Event 7 carries TRUE, so when onEvent receives it, the new-renders alert is raised.
		eventManager.postEvent(new Event(this,11,options));
		eventManager.postEvent(new Event(this,10));
		eventManager.postEvent(new Event(this,7,Boolean.TRUE));
	}

	public void saveInbox()
	{
		try {
			final String filename = getInboxName();
			if (filename != null)
				serializer.save(inbox, filename);
		} catch (final java.lang.Throwable ex) {
			VM.log(CLASS, 3, "problem saving state", ex);
		}
	}

	/**
	 * The steps run in order inside one try, so a failure in an early save skips the later saves
	 * and the dispose calls; it is only logged.
	 */
	public void stop()
	{
		try {
			final String filename = getInboxName();
			if (filename != null)
				serializer.save(inbox, filename);
			serializer.save(options, VMOptions.SERIALIZED_NAME);
			if (inbox != null)
				inbox.dispose();
			if (clientApplication != null)
				clientApplication.dispose();
		} catch (final java.lang.Throwable ex) {
			VM.log(CLASS, 3, "unclean shutdown", ex);
		}
	}

	/**
	 * Switching the source and the demo flag is followed by event 10, the same event start() posts
	 * after loading.
	 */
	public void setDemoInbox(final IInboxSource demoInboxSource,final String demoInboxName)
	{
		inbox.setInboxSource(demoInboxSource);
		options.setDemoMode(true,demoInboxName);
		eventManager.postEvent(new Event(this,10));
	}
	
	/**
	 * Checks eventManager, and when it is set, posts event 14 carrying the SYNC_STARTING string
	 * loaded from resourceManager.
	 */
	public void triggerSyncStartingNotification(){
		if(this.eventManager!=null){
			String msg=this.resourceManager.loadString(CMIDs.SYNC_STARTING);
			this.eventManager.postEvent(new Event(this,14,msg));
		}
	}
	
	/**
	 * Codes 3 and 7 raise the new-renders alert only when the argument is Boolean TRUE, and both
	 * start GPS warm-up. Code 11 recomputes the sync method with a refresh in states 1 and 2, then
	 * starts warm-up. Other codes are ignored.
	 */
	public void onEvent(IEvent event)
	{
		VM.log(CLASS,0,"event " + event.toString());
		
		switch(event.getCode())
		{
		case 3:
		case 7:
			if (event.getArgument() != null && event.getArgument() instanceof Boolean) {
				final Boolean includesNewRenders = (Boolean) event.getArgument();
				if (includesNewRenders != null && includesNewRenders.booleanValue())
					clientApplication.triggerNewRendersAlert();
			}
			// warm up gps once the inbox is loaded or connected
			gpsWarmUpRunner.start();
			break;
		case 11:
			if (options.getAuthenticationState() == 1
					|| options.getAuthenticationState() == 2) {
				try
				{
					changeSyncMethodIfNecessary(true/*refresh*/);
				}
				catch(final CMException cme)
				{
					VM.log(CLASS,3,"error while changing sync method",cme);
				}
			}
			// warm up gps on options change
			gpsWarmUpRunner.start();
		}
	}

	// ICookieManager
	
	public String getCookiesHeader()
	{
		return options.getCookiesHeader();
	}
	
	public void setCookie(final String key,final String value) throws CMException
	{
		options.setCookie(key, value);
		// For the session cookie, the "p" and "di" properties are rewritten only when they differ
		// from the current platform and device IDs.
		if(key.equals("mob_session")) {
			if(CMStringHelper.compareStrings(options.getSessionCookieProperty("p"), clientApplication.getPlatformID())!=0)
				options.setSessionCookieProperty("p", clientApplication.getPlatformID());
			if(CMStringHelper.compareStrings(options.getSessionCookieProperty("di"),clientApplication.getDeviceID())!=0)
				options.setSessionCookieProperty("di", clientApplication.getDeviceID());
		}
	}

	// IServerResponseListener
	public void setSettings(IConfiguration serverSettings) {
		VM.log(CLASS, 0,
				"received server settings");

		// Stores the settings and posts event 8 with them.
		this.serverSettings = serverSettings;
		eventManager.postEvent(new Event(this,
				8, serverSettings));
	}

	// IServerResponseListener
	public void setS2Inbox(final CMIntSet inboxItems) {
		// Inbox items from the server are applied only while the current source is an S2Inbox;
		// otherwise they are dropped.
		final IInboxSource inboxSource = inbox.getInboxSource();
		if (inboxSource instanceof S2Inbox) {
			final S2Inbox s2Inbox = (S2Inbox) inboxSource;
			s2Inbox.setInbox(inboxItems);
		}
	}

	// IServerResponseListener
	public void setNextCall(final int seconds) {
		// Runs only while the source is an S2Inbox. The earlier refresh is cancelled, and a silent
		// refresh is scheduled after seconds*1000 ms, so 30 seconds gives 30000 ms.
		synchronized(lock)
		{
			if(inbox.getInboxSource() instanceof S2Inbox)
			{
				nextCallCancellable.cancel();
				nextCallCancellable=threadPool.executeBackground(
					new Runnable()
						{
						public String toString()
							{
							return "refresh inbox";
							}
						public void run()
							{
							try
							{
								refreshInbox(false);
							}
							catch(Exception e)
							{
								VM.log(CLASS,3,"Problem refreshing the inbox",e);
							}
						}
					},
					seconds * 1000
				);
			}
		}
	}

	// IServerResponseListener
	public void serverChanged() throws CMException
	{
		// Credentials are cleared before logoff, so they are gone before logoff saves options.
		options.clearCredentials();

		logoff();
	}

	/**
	 * The "esm" session property is always set to the effective method, but the inbox source is
	 * replaced only when the effective method differs from the current one.
	 */
	private void changeSyncMethodIfNecessary(final boolean refreshInboxRequired) throws CMException {
		final String effectiveSyncMethod = PreferredSyncHelper.getEffectiveSyncMethod(options, clientApplication, cache);
		final String currentSyncMethod = inbox.getInboxSource().getSyncMethod();
		options.setSessionCookieProperty("esm", effectiveSyncMethod);
		if (!effectiveSyncMethod.equals(currentSyncMethod)) {
			IInboxSource inboxSource;
			// "N" maps to the shared EmptyInbox; any other method asks the client application for
			// a source built on the current cache.
			if (effectiveSyncMethod.equals("N"))
				inboxSource = EmptyInbox.instance;
			else
				inboxSource = clientApplication.createInboxSource(effectiveSyncMethod,cache);					
			inbox.setInboxSource(inboxSource);
			if (refreshInboxRequired) {
				refreshInbox(true);
			}
			VM.log(CLASS, 0, "changed sync method from '"
					+ currentSyncMethod + "' to '" + effectiveSyncMethod
					+ "'");
		}
	}
	
	/**
	 * Any key type other than null or "NONE" (case ignored) sets cache encryption to 1; otherwise
	 * it is set to 0.
	 */
	private void setCacheEncryptionValue(final KeyResponseHandler krh,final VMOptions options) throws CMException
	{
		boolean optionsChanged = false;

		if (krh.getKeyType() != null
				&& !krh.getKeyType().equalsIgnoreCase(
						"NONE")) {
			if (options
					.getCacheEncryption() != 1) {
				options
						.setCacheEncryption(1);
				optionsChanged = true;
			}
		} else {
			if (options.getCacheEncryption() != 0) {
				options
						.setCacheEncryption(0);
				optionsChanged = true;
			}
		}
		// Options are saved and event 11 is posted only on a change, so onEvent recomputes the
		// sync method only when the encryption flag actually changes.
		if (optionsChanged) {
			options.save();
			eventManager.postEvent(new Event(this, 11, options));
		}
	}
}
