package com.norbevia.mobile.server.bus;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.mobile.c8.C8BIBusCommand;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactory;
import com.norbevia.mobile.c8.C8PortalTreeQueryMachineFactoryImpl;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.event.C8EventManager;
import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMIntSet;
import com.norbevia.mobile.common.CMRuntimeException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.common.CMUrlConstants;
import com.norbevia.mobile.common.IInputStreamFactory;
import com.norbevia.mobile.common.IPersistenceStore;
import com.norbevia.mobile.common.MobileException;
import com.norbevia.mobile.database.DeviceCleanupTask;
import com.norbevia.mobile.database.IMobileDatabase;
import com.norbevia.mobile.database.IRenderRow;
import com.norbevia.mobile.database.RenderRow;
import com.norbevia.mobile.database.SQLDatabaseFactory;
import com.norbevia.mobile.server.admin.AdminNotifier;
import com.norbevia.mobile.server.admin.IAdminNotifier;
import com.norbevia.mobile.server.apns.APNSFactory;
import com.norbevia.mobile.server.apns.IAPNSFacade;
import com.norbevia.mobile.server.c8.request.C8RequestManager;
import com.norbevia.mobile.server.core.ISCRequest;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.core.SCReportManager;
import com.norbevia.mobile.server.core.SCRequest;
import com.norbevia.mobile.server.core.SCResponse;
import com.norbevia.mobile.server.core.SCThreadPool;
import com.norbevia.mobile.server.core.SCUserSession;
import com.norbevia.mobile.server.core.SCUserSessionCache;
import com.norbevia.mobile.server.core.SyncStrategyFactory;
import com.norbevia.mobile.server.factory.MobileControllerFactory;
import com.norbevia.mobile.server.irot.ActiveReportResourceCacheInitializer;
import com.norbevia.mobile.server.irot.IActiveReportResourceCacheInitializer;
import com.norbevia.mobile.server.irot.IIrotVersionExtractor;
import com.norbevia.mobile.server.irot.IrotVersionExtractor;
import com.norbevia.mobile.server.mail.IMailer;
import com.norbevia.mobile.server.mail.IMailerInitializer;
import com.norbevia.mobile.server.mail.MailSender;
import com.norbevia.mobile.server.mail.MailerInitializer;
import com.norbevia.mobile.server.validation.MobileValidator;
import com.norbevia.mobile.server.validation.VerifySessionAdaptor;
import com.norbevia.mobile.standardedition.InputStreamFactory;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.mobile.status.IStatusProvider;
import com.norbevia.mobile.status.STStatusProviders;
import com.norbevia.mobile.task.IThreadPool;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.xml.XMLHelper;
import com.norbevia.pogo.async.AsyncContext;
import com.norbevia.pogo.async.AsyncServiceBase;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorMBean;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.Fault;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoException;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.pogo.pdk.common.Envelope;
import com.norbevia.pogo.pdk.common.UserCapabilityCache;
import com.norbevia.pogo.util.NameValuePair;
import com.ibm.json.java.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.mail.internet.InternetHeaders;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

public class MobileService extends AsyncServiceBase implements IStatusProvider
{
	// Provides logging support as well as class information
	protected static Class<MobileService> CLASS = MobileService.class;
	
	/**
	 * Message context property holding the flag that blocks async replies
	 * until the read has finished.
	 */
	public static final String ASYNC_BLOCK_PROPERTY_NAME ="MOBILE_BLOCK_UNTIL_READ_FINISHED";

	protected static final String BIG_BAD_BOUNDARY = "big-bad-boundary";
	
	private static final String CAN_USE_MOBILE_SERVICE = "canUseMobileService";
	public static final String CAN_USE_MOBILE_ADMINISTRATION = "canUseMobileAdministration";
	
	public static final byte[] CAMFACTORY_INIT_DOC = "<initializeDocument><serviceID>mobileService</serviceID></initializeDocument>".getBytes();

    private static final String CRLF = "\r\n";
	
	private Namespace busNamespace = new Namespace("bus","http://developer.norbevia.com/schemas/bibus/3/");
	private Namespace xsiNamespace = new Namespace("xsi","http://www.w3.org/2001/XMLSchema-instance");
	private Namespace mobileNamespace = new Namespace("rns1","http://developer.norbevia.com/schemas/mobileService/1");
	
	protected static final int DEFAULT_UPDATE_HOURS = 1;
	protected static final int DEFAULT_MAX_LATE_SCHEDULE_MINS = 60;

	protected static final long EXPIRED_DEVICE_CLEANUP_INTERVAL_HOURS  = 12;
	protected static final long DEFAULT_DEVICE_EXPRIY_TIME_DAYS        = 45;
	
	/**
	 * The interval between expired device cleanups
	 */
	protected long expiredDeviceCleanupIntervalInHours;
	
	/**
	 * The device expiration interval
	 */
	protected long deviceExpiryTimeInDays;
	
    // Basic service artifacts
	protected final SCConfiguration configuration;
	
	protected final IC8Configuration c8Configuration;
	
	protected final InteractiveReportMonitorMBean monitoringMBean;

	// Configuration/Service specific artifacts
	protected IMobileDatabase database;

	protected IMailer mailer;
	
	protected IAdminNotifier adminNotifier;
	
	protected SHCleanupThread cleanupThread;
	
	protected SCUserSessionCache sessionCache;
	
	protected IInputStreamFactory inputStreamFactory;
	
	protected IPersistenceStore tmpStore;

	protected IThreadPool threadPool;
	
	protected SyncStrategyFactory syncStrategyFactory;

	protected C8RequestManager c8RequestManager;
	
	protected MobileController controller;
	
	protected ScheduledExecutorService executor;
	
	protected IAPNSFacade apnsFacade;
	
	protected boolean cogCAFEnable;
	
	/**
	 * Constructor that takes a configuration used to initialize the
	 * connection to the C8Service and configuration for the Mobile Service
	 *
	 * @param c8Configuration The c8 configuration
	 * @param databaseConfigElement The database configuration element from supportData.xml
	 * @param notificationConfigElement The notification configuration element from supportData.xml
	 * @param configuration The mobile configuration
	 * @param monitoringMBean The interactive report monitoring bean
	 */	
	public MobileService( 
			final IC8Configuration c8Configuration, 
			final Element databaseConfigElement, 
			final Element notificationConfigElement,			
			final SCConfiguration configuration,
			final InteractiveReportMonitorMBean monitoringMBean,
			final DatabaseInitializer databaseInitializer,
			final SQLDatabaseFactory databaseFactory,
			final CleanupThreadFactory cleanupThreadFactory,
			final CAMFactory camFactory,
			final TempStoreFactory tempStoreFactory,
			final APNSFactoryFactory apnsFactoryFactory,
			final MobileControllerFactory mobileControllerFactory) throws Exception
	{
		if( c8Configuration == null)
		{
			throw new IllegalArgumentException( "c8Configuration");
		}
		
		if( configuration == null)
		{
			throw new IllegalArgumentException( "configuration");
		}
		
		if( monitoringMBean == null)
		{
			throw new IllegalArgumentException( "monitoringMBean");
		}

		if( databaseInitializer == null)
		{
			throw new IllegalArgumentException( "databaseInitializer");
		}
		
		if( databaseFactory == null)
		{
			throw new IllegalArgumentException( "databaseFactory");
		}

		if( cleanupThreadFactory == null)
		{
			throw new IllegalArgumentException( "cleanupThreadFactory");
		}

		if( tempStoreFactory == null)
		{
			throw new IllegalArgumentException( "tempStoreFactory");
		}

		if( apnsFactoryFactory == null)
		{
			throw new IllegalArgumentException( "apnsFactoryFactory");
		}

		if( mobileControllerFactory == null)
		{
			throw new IllegalArgumentException( "mobileControllerFactory");
		}

		this.c8Configuration = c8Configuration;
		this.configuration = configuration;
		this.monitoringMBean = monitoringMBean;
				
		init( 
				databaseConfigElement, 
				notificationConfigElement, 
				databaseInitializer,
				databaseFactory, 
				cleanupThreadFactory, 
				camFactory,
				tempStoreFactory,
				apnsFactoryFactory,
				mobileControllerFactory);
	}
	
	/**
	 * Handles all MobileService initialization except for the configuration attributes,
	 * as those are already set. This is abstracted into a protected function so sub-classes
	 * can implement more complex initialization.
	 *
	 * @param databaseConfigElement The database configuration element from supportData.xml
	 * @param notificationConfigElement The notification configuration element from supportData.xml
	 */		
	protected void init(
			final Element databaseConfigElement, 
			final Element notificationConfigElement,
			final DatabaseInitializer databaseInitializer,
			final SQLDatabaseFactory databaseFactory,
			final CleanupThreadFactory cleanupThreadFactory,
			final CAMFactory cf,
			final TempStoreFactory tempStoreFactory,
			final APNSFactoryFactory apnsFactoryFactory,
			final MobileControllerFactory mobileControllerFactory) throws Exception		
	{
		// set up the resource bundle
		SERes.initialize( new String[] { 	"../webapps/p2pd/WEB-INF/classes/mobile", 
											c8Configuration.getConfigurationDirectory() + "/../webapps/p2pd/WEB-INF/classes/mobile", 
											c8Configuration.getConfigurationDirectory() + "/../webapps/p2pd/WEB-INF/classes" } );

		// register myself as the status provider for bus handler
		STStatusProviders.getInstance().addProvider("bus handler", this);

		VM.log( CLASS, 1, "begin mobile service startup");
			
        // setup the root dir for debug bus message dumps if needed
		if( configuration.getBoolean( "Debug.DumpBusMessages", Boolean.FALSE))
        {
        	VM.log( CLASS, 0, "dumping bus messages to '" + c8Configuration.getLogDirectory() + "'");
            C8BIBusCommand.setDebugMessageDumpDirectory( c8Configuration.getLogDirectory());
        }

		IMailerInitializer mailerInit = new MailerInitializer(new MailSender());
		mailer = mailerInit.initMailer(notificationConfigElement);
		adminNotifier = new AdminNotifier( configuration, mailer );
		c8Configuration.setAdminNotifier(adminNotifier);
		database = databaseInitializer.initDatabase(
				databaseConfigElement, 
				configuration, 
				c8Configuration,
				databaseFactory);
		adminNotifier.setDatabase( database );
		// copy c10 content into the c11 directories
		copyC10ContentToC11Directories();
		
		// create the session cache and cleanup thread
		sessionCache = new SCUserSessionCache( database, this.c8Configuration );
		VM.log( CLASS, 1, "initialized session cache");
		
		initThreadPool();

		initCleanupThread( cleanupThreadFactory);
		
		if( c8Configuration.getC8GatewayUrl().indexOf( "localhost:") != -1)
	    {
	        VM.log( CLASS, 3, "The gateway url appears to be configured using localhost as the machine name. The mobile service requires a host name accessible by clients connecting to the gateway");
	    }
		
		configuration.setString( "Server.GatewayURI", c8Configuration.getC8GatewayUrl(), true);
		configuration.setString( "Mobile.EnableC11RegularReports", Boolean.toString(c8Configuration.getMobileEnableC11RegularReportsFlag()), true);
		
		// create the input stream factory
        cf.initialize( CAMFACTORY_INIT_DOC);
		inputStreamFactory = new InputStreamFactory( cf, this.c8Configuration.getC8DispatcherUrl(), this.c8Configuration.getC8GatewayUrl());
		VM.log( CLASS, 1, "set new input stream factory");
		
		tmpStore = tempStoreFactory.createTempStore(configuration, database);
		
		// create a thread for database device cleanup
		executor = Executors.newSingleThreadScheduledExecutor();
		// get device expiry cleanup interval and device expiry time
		expiredDeviceCleanupIntervalInHours = EXPIRED_DEVICE_CLEANUP_INTERVAL_HOURS;
		deviceExpiryTimeInDays = configuration.getLong( "Database.DeviceExpiryIntervalDays", DEFAULT_DEVICE_EXPRIY_TIME_DAYS);
		executor.scheduleAtFixedRate( new DeviceCleanupTask( database, deviceExpiryTimeInDays), 0, expiredDeviceCleanupIntervalInHours, TimeUnit.HOURS);
		
    	APNSFactory apnsFactory = apnsFactoryFactory.createApnsFactory(c8Configuration, configuration, database, cf, mailer);
    	apnsFacade = apnsFactory.createFacade();
    	syncStrategyFactory = new SyncStrategyFactory( database, configuration, apnsFacade, c8Configuration);
		
		int updateFreqMins    = configuration.getInt("Scheduler.ClientToleranceHours", DEFAULT_UPDATE_HOURS) * 60;
        int maxLateScheduleMinutes = configuration.getInt( "Scheduler.MaxLateScheduleMinutes", DEFAULT_MAX_LATE_SCHEDULE_MINS);		
		
        C8EventManager c8EventManager = new C8EventManager( updateFreqMins, maxLateScheduleMinutes);
        
		// create the manager for asynchronous C8 requests
		c8RequestManager = new C8RequestManager(threadPool, database, inputStreamFactory, c8Configuration, configuration, tmpStore, c8EventManager);

		controller = mobileControllerFactory.create( this);
		
		cogCAFEnable = getNorbeviaCAFEnableFlag();
	
		String irotTemplatePath = c8Configuration.getBinDirectory() + "/../templates/rsvp/irot";
    	IIrotVersionExtractor versionExtrator = new IrotVersionExtractor();    	
    	String irotVersion = versionExtrator.getIrotVersion(irotTemplatePath + "/irotVersion.xml");
    	
    	// create the interactive report active resource cache initializer
    	IActiveReportResourceCacheInitializer arcInitializer = new ActiveReportResourceCacheInitializer(irotVersion, irotTemplatePath, database);
    	arcInitializer.initializeCache();        
        
		VM.log( CLASS, 1, "end mobile service startup");
	}
	
	protected void initCleanupThread( final CleanupThreadFactory cleanupThreadFactory) throws CMException
	{
		cleanupThread = cleanupThreadFactory.createCleanupThread(configuration, database, sessionCache);
		cleanupThread.start();
		VM.log( CLASS, 1, "initialized cleanup thread");
	}
	
	protected void initThreadPool()
	{
		int maxWorkerThreads = configuration.getInt( "ThreadPool.MaxSize", 20);
		int taskToThreadRatio = configuration.getInt( "ThreadPool.TaskRatio", 20);
		threadPool = new SCThreadPool( maxWorkerThreads, taskToThreadRatio);
	}
	
	/**
	 * @return the configuration
	 */
	public final SCConfiguration getSCConfiguration()
	{
		return this.configuration;
	}

	/**
	 * @return the configuration
	 */
	public IC8Configuration getC8Configuration()
	{
		return this.c8Configuration;
	}

	/**
	 * @return the database
	 */
	public final IMobileDatabase getDatabase()
	{
		return this.database;
	}

	/**
	 * @return the sessionCache
	 */
	public final SCUserSessionCache getSessionCache()
	{
		return this.sessionCache;
	}	
	
	/**
	 * @return the inputStreamFactory
	 */
	public final IInputStreamFactory getInputStreamFactory()
	{
		return inputStreamFactory;
	}

	/**
	 * @return the tmpStore
	 */
	public final IPersistenceStore getTmpStore()
	{
		return tmpStore;
	}	

	/**
	 * @return the threadPool
	 */
	public final IThreadPool getThreadPool()
	{
		return this.threadPool;
	}
	
	/**
	 * @return the mailer
	 */
	public final IMailer getMailer()
	{
		return this.mailer;
	}
	
	/*
	 * @return the admin notifier
	 */
	public final IAdminNotifier getAdminNotifier()
	{
		return this.adminNotifier;
	}
	
	/**
	 * Disposes of the resources held by the Mobile Service.
	 */
	 public void dispose()
	 {
		VM.log( CLASS, 1, "start mobile service teardown");

		// de-register myself as the status provider for bus handler
		STStatusProviders.getInstance().removeProvider(this);
		
		VM.log( CLASS, 1, "disposed sync server c8RequestManager");

		if( cleanupThread != null)
		{
			cleanupThread.terminate();		
			VM.log( CLASS, 1, "disposed cleanup thread");
		}
		
		if( sessionCache != null)
		{
			sessionCache.dispose();
			VM.log( CLASS, 1, "disposed session cache");
		}
		

		threadPool.terminate();
		VM.log( CLASS, 1, "disposed threadPool");
        
        executor.shutdownNow();
        VM.log( CLASS, 1, "shutdown ScheduledExecutorService");
		
		STStatusProviders.dispose();
		
		VM.log( CLASS, 1, "end mobile service teardown");
	 }
	 
	 public final SCUserSessionCache getUserSessionCache()
	 {
		 return this.sessionCache;
	 }
	 
		private void dumpFile( String fName, String documentName, String... content)
		{
			File mobileLogDir = new File(this.c8Configuration.getLogDirectory() + "/mobile/");
			mobileLogDir.mkdirs();
			final char[] replaceInName =
		        { '/', '\n', '\r', '\t', '\u0000', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':'};
			for ( char ch : replaceInName) {
				fName = fName.replace(ch, '_');
			}
			
			File file = new File(mobileLogDir, fName + ".xml");
			
			try {
				
				FileWriter fileWriter = new FileWriter(file);
				fileWriter.write(String.format("<%s>", documentName));
				for (String str : content) {
		            fileWriter.write(str);
		        }
				fileWriter.write(String.format("</%s>", documentName));
				fileWriter.flush();
				fileWriter.close();
				
			} catch (IOException io) {
				VM.log(CLASS, 3, "Failed to write debug file");
			}
		}
		
		private void logRequest(BIBusEnvelope envelope)
		{
			if( VM.wouldLog(this.getClass(), 0)) {
				if (envelope != null) {
					try {
						final String env = envelope.getAsString();
						VM.log(this.getClass(), 0, "Request:");
						VM.log(this.getClass(), 0, env);
						final String ident = getRequestIdentifier(envelope);
						dumpFile("request_" + ident + "_" + System.nanoTime(), "request", env);
					} catch (IOException io) {
						VM.log(this.getClass(), 3, "Failed to convert envelope to string");
					}
				} else {
					VM.log(this.getClass(), 3, "No request envleope");
				}
			}
		}
		
		private String getRequestIdentifier(BIBusEnvelope strEnvelope) {
			final String path = strEnvelope.getBiBusHeader().getHdrSession().getEnvironmentVars().getValue("PATH_INFO");
			String identifier = "";
			if (path != null) {
				final int lPart = path.lastIndexOf("/");
				if (lPart != -1) {
					identifier = "_" + path.substring(lPart+1);
					final int dPart = identifier.indexOf(".");
					if (dPart != -1) {
						identifier = identifier.substring(0,dPart);
					}
				}
			}
			return identifier;
		}
		
		private void logResponse(SCResponse response, BIBusEnvelope responseEnvelope, byte[] byteData)
		{
			if (VM.wouldLog(this.getClass(), 0)) {
				String cType = response.getContentType();
				String payLoad = null;
				if (byteData != null)
					payLoad  = new String(byteData);
				boolean logData = false;
				if (cType != null) {
					cType = cType.toLowerCase();
					if (cType.indexOf("json") != -1) {
						logData = true;
						try {
							payLoad = JSONObject.parse(payLoad).serialize(true);
						} catch (IOException io) {
							VM.log(this.getClass(), 0, "Unable to parse json");
						}
							
					} else if ((cType.indexOf("xml") != -1 || cType.indexOf("text") != -1)) {
						logData = true;
					} 
				} else {
					cType = "";
				}
				
				VM.log(this.getClass(), 0, "Response:");
				String strEnvelope ="";
				try {
					strEnvelope = responseEnvelope.getAsString();
					VM.log(this.getClass(), 0, strEnvelope);
				} catch (IOException io) {
					VM.log(this.getClass(), 3, "Could not convert response envelope to string");
				}
				
				final String ident = getRequestIdentifier(responseEnvelope);
				if (logData) {
					dumpFile("response" + ident + "_" + System.nanoTime(), "response", strEnvelope, payLoad);
					VM.log(this.getClass(), 0, payLoad);
				} else {
					String bResponse = String.format("Binary response for content type %s of length %d", cType, byteData.length);
					dumpFile("response" + ident + "_" + System.nanoTime(), "response", strEnvelope, bResponse);
					VM.log(this.getClass(), 0, bResponse);
				}
			}
		}
		
		// get web_content_root, empty string if not found
		private String getWebContentRoot(MessageContext mc)
        {
		    String rv = "";
		    
		    // pull WEB_CONTENT_ROOT from the pogo server
            BIBusEnvelope biBusEnvelope = (BIBusEnvelope)mc.getProperty("request.envelope");
            Element headerSession = biBusEnvelope.getHdrSession();
            if (headerSession != null)
            {
	            Element webContentRoot = (Element)headerSession.selectSingleNode("*[local-name()='environmentVars']/item[name='WEB_CONTENT_ROOT']/value");
	            if (webContentRoot != null)
	            {
	                rv = webContentRoot.getStringValue();
	            }
            }
            
            return rv;
        }
    
	public void invokeImpl(MessageContext mc) throws PogoException
	{
		ensureAsyncBlockIsSet(mc);
		SCResponse deviceResponse = null;
		Element aSyncResponse = null;
		
		BIBusEnvelope requestEnvelope = getRequestEnvelope(mc);
		logRequest(requestEnvelope);
		
		ISCRequest deviceRequest = null;
		boolean needToClearCAMCookie = false;
		SCUserSession session = null;
		
		try
		{
			validateUserCapabilities(mc);
			validateParameters(mc);
			
			// First thing we should do is create a request from the envelope
			deviceRequest = new SCRequest(mc, requestEnvelope, database);

			// We need to get the session
			session = sessionCache.getSession(deviceRequest, configuration, controller.getLocationPromptFiller() != null, c8RequestManager.canHandle( mc), getAdminNotifier());
			session.sanityCheck();
			
			// Check to see if any standard edition reports have been deleted 
			handleMobDelete(deviceRequest, session);
			
			VM.log( CLASS, 0, "dispatching operation");
			deviceResponse = controller.handleRequest(session, deviceRequest);
			
			// if there was no device response generated, and the request is now ready, then convert the result of the pogo call to a device response
			if( deviceResponse == null)
			{
			    if( c8RequestManager.canHandle( mc))
			    {
			    	try {
						VM.log( CLASS, 0, "received operation 'C8Scheduler'");
						aSyncResponse = c8RequestManager.handle(mc, session, deviceRequest, syncStrategyFactory);
						deviceResponse = SCResponse.fromXml( aSyncResponse.asXML());

						// set the correct context 
						String requestContext = requestEnvelope.getRequestContext();
						if( requestContext != null)
						{
							requestEnvelope.setConversationContextID(requestContext);
						}
						
						VM.log( CLASS, 0, "completed operation 'C8Scheduler'");
					} catch (Throwable t) {
						VM.log( CLASS, 0, "completed operation 'C8Scheduler' with error: " + t.toString());
						
						throw t;
					}
			    }
		    }
			
			// if we STILL have no device response generated, then generate an exception
			if( deviceResponse  == null)
			{
				deviceResponse = SCResponse.fromException( new Exception( "no operation specified"));
			}
			
			// if the device response can have xml elements added to it, then add any additional items
			boolean allowedToAddContent = deviceRequest.getStringParameter( CMUrlConstants.PARAM_NO_ADDITIONAL_CONTENT, null) == null;
			if( allowedToAddContent && deviceResponse.canAddXmlElements())
			{
				// If needed, add settings
				if( session.needToSendSettings())
				{
					StringBuffer sb = new StringBuffer();
					sb.append("<");
					sb.append( "settings");
					sb.append(">");
					sb.append(this.configuration.toXmlString( 1));
					
					// insert WebContentRoot if it is C10
					if (!this.c8Configuration.getMobileEnableC11RegularReportsFlag())
			    	{
					    String webContentRoot = getWebContentRoot(mc);
			    		sb.append("<");
					    sb.append("setting");
    					sb.append(" ");
					    sb.append("name");
					    sb.append("='");
    					sb.append("Client.WebContentRoot");
		    			sb.append("'>");
    					sb.append( XMLHelper.encodeXml( webContentRoot));
	    				sb.append("</");
    					sb.append("setting");
    					sb.append(">");
			    	}
					sb.append("</");
					sb.append( "settings");
					sb.append( ">");
					
					deviceResponse.addXmlElement( sb.toString());
				}
				
				// If needed, add additional content
				String additionalContent = session.getAdditionalContentForResponse( configuration);
				if( additionalContent != null)
				{
					deviceResponse.addXmlElement( additionalContent);
				}
				String s2Inbox = session.getInboxForResponse(syncStrategyFactory);
				if( s2Inbox != null)
				{
					deviceResponse.addXmlElement( s2Inbox);
				}
			}
		}
		catch( CMRuntimeException e)
		{
			deviceResponse = processMobileException( e, deviceResponse, requestEnvelope);
		}
		catch( CMException e)
		{
			deviceResponse = processMobileException( e, deviceResponse, requestEnvelope);
		}
		catch( Throwable t)
		{
			VM.log( CLASS, 3, t);
			
			// make sure that we don't allow an exception to workthread to propogate!
			deviceResponse = SCResponse.fromException( new CMException( 1160, "unexpected exception while running handler",t));
		}
		
		try
		{
			// catch any exceptions so we don't get an exception thrown on to the bus that isn't parsable
			InternetHeaders headers = new InternetHeaders();
			
			headers.addHeader("Content-Type", "multipart/related; boundary=" + BIG_BAD_BOUNDARY);

			// Carefully figure out the size of the parts of the response...
			byte[] responseBytes = null;
			int responseLength = 200; // Slop space
			if (deviceResponse != null) {
				responseLength += 100;
				responseBytes = deviceResponse.getResponseBytes();
			}

			long resourcesBytesLength = 0;
			if (responseBytes != null) {
				responseLength += responseBytes.length;
				resourcesBytesLength = responseBytes.length;
			}

			if (deviceRequest != null) {
				String heapSizeStr = deviceRequest.getStringParameter(CMUrlConstants.PARAM_HEAP_SIZE, null);
				if (heapSizeStr != null) {
					long heapSize = Long.valueOf(heapSizeStr);
					if (responseLength >= heapSize) {
						responseLength -= responseBytes.length; // Nuke that
						responseBytes = null;
					}
				}
			}
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream( responseLength);
			PrintWriter pw = new PrintWriter( baos);  
			
			boolean allowResponseCaching = false;
			if( deviceResponse != null)
			{
				allowResponseCaching = deviceResponse.isAllowResponseCaching();
				pw.write( "Content-Type: ");
				String contentType = deviceResponse.getContentType();
				if (contentType.equals("application/json") && deviceResponse.isForceJSONAsText()) {
				    // send JSON as text/plain when the response asks for it
				    contentType = "text/plain";
				}
                pw.write( contentType);
				pw.write( CRLF);
				
				// length of the resource bytes, sent under a header name other than content-length
				pw.write( "Resourse-Bytes-Length: ");
				pw.write(String.valueOf(resourcesBytesLength));
				pw.write( CRLF);
				
				// Add the content-length as last so that clients can logically find it as last...
				pw.write( "Content-Length: ");
				pw.write( responseBytes == null ? "0" : String.valueOf( responseBytes.length));
				pw.write( CRLF);
				
				// Take note when the CAM passport cookie should be cleared by the client
				needToClearCAMCookie = (deviceResponse != null) && deviceResponse.getClearCAMPassport();	

				// add anything in the extra headers
				Map extraHeaders = deviceResponse.getHeaders();
				if( extraHeaders != null)
				{
					Iterator headerIt = extraHeaders.entrySet().iterator();
					while( headerIt.hasNext())
					{
						Map.Entry entry = (Map.Entry)headerIt.next();
						pw.write( (String)entry.getKey());
						pw.write( ": ");
						pw.write( (String)entry.getValue());
						pw.write( CRLF);
					}
				}
			}
			
			if( allowResponseCaching == false)
			{
				pw.write( "Pragma: No-cache");
				pw.write( CRLF);
				pw.write( "Expires: " + 0);
				pw.write( CRLF);
				pw.write( "Cache-Control: no-transform, no-store, no-cache");
				pw.write( CRLF);
			}
			pw.write( CRLF);
			
			pw.flush();
			pw.close();
			
			if( responseBytes != null)
			{
				baos.write( responseBytes);
			}

			List<ByteArrayInputStream> content = new ArrayList<ByteArrayInputStream>( 1);
			byte[] baosArray = baos.toByteArray();
			content.add( new ByteArrayInputStream( baosArray));

			mc.setResponseName("response");
			
			// if a null deviceRequest has been generated, then it is most likely we had a problem parsing the bus request from the client
			BIBusEnvelope responseEnvelope;
			if( deviceRequest == null)
			{
				// create a simple bi-bus envelope
				responseEnvelope = new BIBusEnvelope();
				requestEnvelope.moveHeaderTo( responseEnvelope);
			}
			else
			{				
				responseEnvelope = deviceRequest.createResponse( needToClearCAMCookie);
			}
			if( aSyncResponse == null)		
				responseEnvelope.getBody().addElement("response");
			else
				// Add the asynchronous operation result
				responseEnvelope.getBody().add(aSyncResponse);
			
			logResponse(deviceResponse, responseEnvelope, responseBytes != null ? responseBytes : baosArray);
			
            // For a system recoverable fault only the response envelope is set.
			if (isSystemRecoverableFault(mc))
			{ 
				mc.setProperty("response.envelope", responseEnvelope);
			}
			else
			{
				mc.setProperty("response.envelope", responseEnvelope);
				mc.setProperty("response.headers", headers);
				mc.setProperty("response.status_code", ""+deviceResponse.getHttpStatus());
				mc.setProperty("response.status_msg", "OK");
				mc.setProperty("response.boundary", MobileService.BIG_BAD_BOUNDARY);
				mc.setProperty("response.attachments", content.iterator());
                
				if (deviceResponse != null) {
                   Set<Map.Entry<String, String>> messageContextPropSet = deviceResponse.getMessageContextProperties();
                   if (messageContextPropSet != null) {
                       for (Map.Entry<String, String> entry : messageContextPropSet)
                           mc.setProperty(entry.getKey(), entry.getValue());
                   }
				}
			}
			
		}
		catch( Throwable ex)
		{
			VM.log(CLASS, 3, ex);
		}	
	}
	
	private SCResponse processMobileException(MobileException e, SCResponse deviceResponse,
			BIBusEnvelope requestEnvelope) {
		Exception exc = (Exception) e;
		boolean needToClearCAMCookie = false;
		Object arg = e.getArgument();
		if (arg != null && arg instanceof BIBusEnvelope) {
			Element cam = ((BIBusEnvelope) arg).getCAM();
			if (cam != null) {
				Element camException = cam.element("exception");
				// check for ntlm auth request
				Node n = com.norbevia.mobile.standardedition.DOM4JUtil
						.findInElement(
								"/exception/messages/item[2]/messageString",
								camException);
				if (n != null && n.getText().startsWith("CAM-AAA-0085")) {
					VM.log(CLASS, 0, "NTLM authentication required");
					try {
						deviceResponse = ntlmHtmlResponse(camException,
								requestEnvelope);
					} catch (CMException cme) {
						VM.log(CLASS, 0, cme);
					}

				}
			}
		}
		if (deviceResponse == null) {
			if (e.getErrorCode() == 1112) {
				needToClearCAMCookie = true;
			} else {
				if (e.getCause() != null) {
					Throwable cause = e.getCause();
					if (cause instanceof MobileException) {
						MobileException cmcause = (MobileException) cause;
						if (cmcause.getErrorCode() == 1112) {
							needToClearCAMCookie = true;
							exc = (Exception) cmcause;
						}
					}
				}
			}
			deviceResponse = SCResponse.fromException((Exception) e);
			deviceResponse.setClearCAMPassport(needToClearCAMCookie);
		}
		return deviceResponse;
	}
	
	@Override
	public String getStatus()
	{
		StringBuffer sb = new StringBuffer();
		
		try
		{
		    InetAddress addr = InetAddress.getLocalHost();

		    // Get IP Address
		    byte[] ipAddr = addr.getAddress();

		    // Get hostname
		    String hostname = addr.getHostName();
		    
			sb.append("<hostname>");
			sb.append(XMLHelper.encodeXml( hostname));
			sb.append("</hostname>");

			sb.append("<ipAddress>");
			if( ipAddr.length == 4)
			{
				sb.append( Integer.toString( (ipAddr[0] + 256) % 256));
				sb.append( '.');
				sb.append( Integer.toString( (ipAddr[1] + 256) % 256));
				sb.append( '.');
				sb.append( Integer.toString( (ipAddr[2] + 256) % 256));
				sb.append( '.');
				sb.append( Integer.toString( (ipAddr[3] + 256) % 256));
			}
			else
			{
				char[] buf = new char[ipAddr.length * 2 + 2];
				
				buf[0] = '0';
				buf[1] = 'x';
				
				for( int i = 0; i < ipAddr.length; ++i)
				{
					CMStringHelper.formatZeroPadHexNumber( (ipAddr[i] + 256) % 256, buf, (i * 2) + 2, 2);
				}
				
				sb.append( buf);
			}
			sb.append("</ipAddress>");
		}
		catch( Throwable e)
		{
			// silently fail
		}
		
		return sb.toString();
	}
	
	/*
	 * Builds an HTML login form from the NTLM prompt in the camException parameter
	 */
	private SCResponse ntlmHtmlResponse(Element cam, BIBusEnvelope requestEnvelope)	throws CMException {

		StringBuffer sb = new StringBuffer();
		sb.append("<html><header></header><body>");
		
		cam.detach();
		Document d = com.norbevia.mobile.standardedition.DOM4JUtil.df
				.createDocument(cam);
		String caption = d
				.selectSingleNode("/exception/promptInfo/captions/item[1]")
				.getText();
		sb.append("<form class=\"offlineLogin\">");
		sb.append("<table class=\"offlineLoginCaption\"><tr><td>" + encodeHtml(caption)
				+ "</td></tr></table>");

		List l = d.selectNodes("/exception/promptInfo/displayObjects/item");
		Iterator it = l.iterator();
		while (it.hasNext()) {
			Node n = (Node) it.next();

			String type = n.selectSingleNode("type").getText();
			String name = n.selectSingleNode("name").getText();
			if (!name.equals("h_CAM_action")) {
				String value = "";
				Node v = n.selectSingleNode("value");
				if (v != null) {
					value = v.getText();
				}
				String ncaption = null;
				Node c = n.selectSingleNode("caption");
				if (c != null) {
					ncaption = c.getText();
				}
				sb.append("<table>");
				String nc = null;
				if (ncaption != null) {
					nc = "<tr><td>" + encodeHtml(ncaption) + "</td></tr>";
				}

				if (type.equals("hidden")) {
					sb.append("<tr><td>"
							+ "<input type=\"hidden\" name=\""
							+ encodeHtml(name) + "\""
							+ " id=\"" + encodeHtml(name) + "\""
							+ " value=\"" + encodeHtml(value) + "\">"
							+ "</td></tr>");
				} else if (type.equals("display")) {
					if (nc != null) {
						sb.append(nc);
					}
					sb.append("<tr><td>" + encodeHtml(value) + "</td></tr>");

				} else if (type.endsWith("textnoecho")) {
					if (nc != null) {
						sb.append(nc);
					}
					sb.append("<tr><td>"
							+ "<input type=\"password\" name=\""
							+ encodeHtml(name) + "\""
							+ " id=\"" + encodeHtml(name) + "\""
							+ " value=\"" + encodeHtml(value) + "\">" 
							+"</td></tr>");
				}
				sb.append("</table>");
			}
		}
		l = requestEnvelope.getFormFieldValues();
		it = l.iterator();
		while (it.hasNext()) {
			NameValuePair nvp = (NameValuePair) it.next();
			sb.append("<table>");
			sb.append("<tr><td>"
					+ "<input type=\"hidden\" name=\""
					+ encodeHtml(nvp.getName()) + "\""
					+ " value=\"" + encodeHtml(nvp.getValue()) + "\">"
					+ "</td></tr>");
			sb.append("</table>");
		}
		sb.append("</form></body></html>");

		VM.log(CLASS, 0, sb.toString());

		try {
			return SCResponse.fromBytes(sb.toString().getBytes("UTF-8"),
					"text/html");
		} catch (Exception e) {
			VM.log(CLASS, 3, e);
			return SCResponse.fromBytes(sb.toString().getBytes(), "text/html");
		}
	}

	private static String encodeHtml(String s)
	{
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(ch);
			}
		}
		return out.toString();
	}

	public void abandonImpl(AsyncContext ac)
	{
		VM.log( CLASS, 0, "abandonImpl:" + ac.getConversationID());
	}

	protected void cancelImpl(MessageContext mc, AsyncContext ac)
	{
		VM.log( CLASS, 0, "cancelImpl:" + ac.getConversationID());
	}

	public void getOutputImpl(MessageContext mc, AsyncContext ac)
	{
		VM.log( CLASS, 0, "getOutputImpl:" + ac.getConversationID());
	}

	public void releaseImpl(MessageContext mc)
	{
		VM.log( CLASS, 0, "releaseImpl");
	}

	public void responseReadyImpl(MessageContext mc, AsyncContext ac)
	{
		VM.log( CLASS, 0, "received 'responseReadyImpl' call from dispatcher:" + ac.getConversationID());
		
		collectResponse(ac.getMessageContext(), mc);
		
		Object responder = ac.getMessageContext().getProperty("pogo.responder");
		if (null != responder)
			 mc.setProperty("pogo.responder", responder);
		
		VM.log( CLASS, 0, "completed 'responseReadyImpl' call from dispatcher");
	}
	
    @Override
	public void replyNow( MessageContext mc, AsyncContext ac)
    {
		VM.log( CLASS, 0, "received 'replyNow' call from dispatcher:" + ac.getConversationID());
		
		super.replyNow(mc, ac);
		
		Object responder = ac.getMessageContext().getProperty("pogo.responder");
		if (null != responder)
			 mc.setProperty("pogo.responder", responder);
		
		VM.log( CLASS, 0, "completed 'replyNow' call from dispatcher:" + ac.getConversationID());
    }

    private void waitUntilAsyncBlockCleared( MessageContext mc, AsyncContext ac) throws InterruptedException, Exception
    {
    	ensureAsyncBlockIsSet( ac);
        BlockAsyncFlag acBlock = (BlockAsyncFlag) ac.getContextObj();
        boolean acquired = acBlock.waitUntilBlockCleared(5, TimeUnit.MINUTES);
        if (!acquired) {
        	String message = "Block was not cleared, proceeding with async operation is not safe.";
        	VM.log(CLASS, 2, message);
        	throw new Exception(message);
        }
    }

	public void stillWorkingImpl(MessageContext mc, AsyncContext ac)
	{	
		try
		{
			VM.log( CLASS, 0,  "received 'stillWorkingImpl' call from dispatcher: " + ac.getConversationID());
			
			mc.setProperty( "response.envelope",  processAsyncWait( getRequestEnvelope( mc), mc, "stillWorking"));
			
			VM.log( CLASS, 0,  "completed 'stillWorkingImpl' call from dispatcher: " + ac.getConversationID());
		}
		catch( Throwable t)
		{
			VM.log( CLASS, 0,  "completed 'stillWorkingImpl' call from dispatcher with error: " + ac.getConversationID() + t.toString());
		}
		
	}

	public void workingImpl(MessageContext mc, AsyncContext ac)
	{
		try
		{
			VM.log( CLASS, 0, "received 'workingImpl' call from dispatcher: " + ac.getConversationID());

			mc.setProperty( "response.envelope",  processAsyncWait( getRequestEnvelope( mc), mc, "working"));
			waitUntilAsyncBlockCleared( mc, ac);

			VM.log( CLASS, 0, "completed 'workingImpl' call from dispatcher:" + ac.getConversationID());
		}
        catch( Exception ex)
        {
        	Fault fault = new Fault( "Internal error", ex);
            mc.setFault( fault);
            
            VM.log( CLASS, 0, "completed 'workingImpl' call from dispatcher with error: " + ex.toString());
        }		
	}	

	public void invoke(AsyncContext ac)
	{
		try
		{
			VM.log( CLASS, 0, "received 'invoke' call from dispatcher: " + ac.getConversationID());
			ensureAsyncBlockIsSet( ac);
			
			MessageContext mc = ac.getMessageContext();
			
			BIBusEnvelope responseEnv = processAsyncRun( mc);
			setMessageContextProperty( mc, responseEnv);
			
			VM.log( CLASS, 0, "completed 'invoke' call from dispatcher: " + ac.getConversationID());
		}
		catch( Throwable t)
		{
			VM.log( CLASS, 0, "completed 'invoke' call from dispatcher with error: " + ac.getConversationID() + t.toString());
		}
	}
	
	private void ensureAsyncBlockIsSet( AsyncContext ac)
	{
        synchronized (ac)
        {		
        	MessageContext mc = ac.getMessageContext();
        	
        	synchronized( mc)
        	{
        		BlockAsyncFlag mcBlock = (BlockAsyncFlag) mc.getProperty(ASYNC_BLOCK_PROPERTY_NAME);
	            BlockAsyncFlag acBlock = (BlockAsyncFlag) ac.getContextObj();
	            
	            // If both are null then create one.
	            if (acBlock == null && mcBlock == null)
	            {
	                acBlock = new BlockAsyncFlagUsingSemaphore();
	                ac.setContextObj(acBlock);
	                mc.setProperty(ASYNC_BLOCK_PROPERTY_NAME, acBlock);
	            }  // just 1 null
	            else {
	                if (mcBlock == null)
	                    mc.setProperty(ASYNC_BLOCK_PROPERTY_NAME, acBlock);
	                else if (acBlock == null)
	                    ac.setContextObj(mcBlock);
	                else
	                    mcBlock.merge(acBlock);
	            }
	        }
        }
	}	
	
	private void ensureAsyncBlockIsSet(MessageContext mc) {
		synchronized (mc) {
			BlockAsyncFlag block = (BlockAsyncFlag) mc
					.getProperty(ASYNC_BLOCK_PROPERTY_NAME);

			if (block == null) {
				block = new BlockAsyncFlagUsingSemaphore();
				mc.setProperty(ASYNC_BLOCK_PROPERTY_NAME, block);
			}
		}
	}	
	
    /**
     * determines if this instance of the mobile service is the proper capable of handling this message context as an asynch send
     *
     * @param mc
     * @return true if this is the proper mobile service
     */
    public boolean isAsyncRequest(MessageContext mc)
    {
    	ensureAsyncBlockIsSet( mc);
    	
    	if( c8RequestManager.canHandle( mc))
    	{
    		return true;
		}

    	return false;
    }

	protected BIBusEnvelope getRequestEnvelope(MessageContext mc)
	{
		return (BIBusEnvelope) mc.getProperty("request.envelope");
	}
	
	private void generateAsyncStatus( Element eResponse, String status)
	{
    	// Add the result status
    	Element eResultStatus = eResponse.addElement( new QName("result", busNamespace));
    	eResultStatus.addAttribute( new QName("type",  xsiNamespace), "bus:asynchReply");
    	if( status != null)
    	{
	    	Element eMessage = eResultStatus.addElement( new QName("status", busNamespace));
	    	eMessage.addAttribute( new QName("type",  xsiNamespace), "bus:asynchReplyStatusEnum");
	    	eMessage.setText( status);
    	}		
	}
	
	private  BIBusEnvelope processAsyncRun( MessageContext mc) throws CMException
	{
		BIBusEnvelope requestEnvelope = getRequestEnvelope( mc);
		ISCRequest deviceRequest = new SCRequest(mc, requestEnvelope, database);
		
		SCUserSession session = sessionCache.getSession(deviceRequest, configuration, controller.getLocationPromptFiller() != null, c8RequestManager.canHandle( mc), getAdminNotifier());
		
		deviceRequest.setSession(session);
		Element aSyncResponse = c8RequestManager.handle(mc, session, deviceRequest, syncStrategyFactory);
		
		BIBusEnvelope responseEnvelope;
		responseEnvelope = deviceRequest.createResponse( false);
		responseEnvelope.getBody().add(aSyncResponse);
		
		return responseEnvelope;
	}
	
	private  BIBusEnvelope processAsyncWait( BIBusEnvelope requestEnv, MessageContext mc, String status)
    {
        BIBusEnvelope responseEnv = new BIBusEnvelope();
        requestEnv.moveHeaderTo( responseEnv);
        Element eResponse = responseEnv.getBody().addElement(new QName("runResponse", mobileNamespace));
        
        generateAsyncStatus(eResponse, status);
        setMessageContextProperty(mc, responseEnv);
        
        return responseEnv;
    }
	
	private void setMessageContextProperty(MessageContext mc, BIBusEnvelope responseEnv)
	{
		mc.setResponseName("response");
		mc.setProperty("response.status_code", "200" );
		mc.setProperty("response.envelope", responseEnv);
        
        InternetHeaders headers = new InternetHeaders();
        headers.setHeader("Content-Type", "text/xml; charset=utf-8");
        mc.setProperty("response.headers", headers);
        mc.setProperty("response.boundary", null);
		mc.setProperty("response.attachments", null);
	}
	
	private void validateUserCapabilities( MessageContext mc) throws CMException
	{
		Envelope envelope = (Envelope)mc.getProperty("request.envelope");
        if( canUseMobileServiceFromHeader(envelope) == false)
        	throw new CMException(1175);
	}

	private void validateParameters(MessageContext mc) throws CMException
	{
		boolean mobCAFEnable = configuration.getBoolean("Validation.Enabled", true);
		if (cogCAFEnable == false || mobCAFEnable == false) return;
		
		BIBusEnvelope envelope = (BIBusEnvelope)mc.getProperty("request.envelope");
		MobileValidator validator = new MobileValidator(new VerifySessionAdaptor());		
		validator.validate(envelope);
	}
	
	/**
	 * Method to get the value of the flag from the CAF configuration indicating if CAF is enabled or not.
	 * @return returns true if CAF is enabled otherwise returns false
	 */
	private boolean getNorbeviaCAFEnableFlag()
	{
		boolean cogCAFEnable;
		try {
			Element elmCaf = CCLConfigurationFactory.getInstance().getValueElement("CAF", false);
			if( elmCaf != null)
			{
				Document d = com.norbevia.mobile.standardedition.DOM4JUtil.df
						.createDocument(elmCaf);
				Element node = (Element)d.selectSingleNode(
						"//crn:parameter[@name='caf_enabled']/crn:value");
				String cafEnable = node.getText();
				cogCAFEnable = cafEnable.equalsIgnoreCase("true");
			}
			else cogCAFEnable = true; //assume CAF is enabled if the configuration cannot be read
		} catch (Exception e) {
			cogCAFEnable = true;
		}
		return cogCAFEnable;
	}
	
	private boolean canUseMobileServiceFromHeader(Envelope env)
	{
		if (env != null && env.getBiBusHeader() != null && env.getBiBusHeader().getUserCapabilityCache() != null)
		{
			UserCapabilityCache ucc = env.getBiBusHeader().getUserCapabilityCache();
		    boolean canUseMobileService = ucc.hasItem(CAN_USE_MOBILE_SERVICE);
		    boolean canUseMobileAdministration  = ucc.hasItem(CAN_USE_MOBILE_ADMINISTRATION);
		    return (canUseMobileService || canUseMobileAdministration);
		}
		return false;
	}
	
	private void handleMobDelete(ISCRequest deviceRequest, SCUserSession session) throws CMException
	{
		VM.log(CLASS, 0, "getting delIds");
		CMIntSet delIds = CMIntSet.fromString(deviceRequest.getStringParameter(CMUrlConstants.PARAM_DELETED_IDS, null));
		if (!delIds.isEmpty() && database != null && session != null)
		{
			IRenderRow[] renders = database.browseRenders(session.getUserId(), false, null);
			C8PortalTreeQueryMachineFactory portalTreeQueryMachineFactory = new C8PortalTreeQueryMachineFactoryImpl();
			SCReportManager manager = new SCReportManager( inputStreamFactory, database, c8Configuration, tmpStore, portalTreeQueryMachineFactory);
			
			if (manager != null && renders != null && renders.length > 0)
			{
				CMIntSet completeDelIds = findAllDuplicateRenders(delIds, renders, manager);
				if (completeDelIds != null && !completeDelIds.isEmpty() )
				{
					manager.deleteRenders(session.getUserId(), completeDelIds);
				}
			}
		}
	}
	
	protected CMIntSet findAllDuplicateRenders(CMIntSet delIds, IRenderRow[] renders, SCReportManager manager)
	{
		CMIntSet completeDelIds = new CMIntSet(delIds);
		for (int j=0; j < delIds.getCount(); j++)
		{
			IRenderRow render = null;
			// get render
			try {
				render = manager.describeRender(delIds.get(j));
			} catch (Exception e) {
				// do nothing if unable to get the render object
			}
			
			if (render != null)
			{
				for (int i=0; i < renders.length; i++)
				{
					if (renders[i] != null && renders[i].getStringField(RenderRow.RenderField.SOURCEPATH) != null && renders[i].getStringField(RenderRow.RenderField.SOURCEPATH).equals(render.getStringField(RenderRow.RenderField.SOURCEPATH)) && renders[i].getSavedOutputType() == render.getSavedOutputType() && Objects.equals(renders[i].getStringField(RenderRow.RenderField.BURST_VALUE), render.getStringField(RenderRow.RenderField.BURST_VALUE)))
					{
						completeDelIds.add(renders[i].getIntField(RenderRow.RenderField.RENDERID));
					}
				}
			}
		}
		return completeDelIds;
	}
	
	private boolean isSystemRecoverableFault(MessageContext mc)
    {
		// Checks whether the message context holds a CAM system recoverable fault
        if(mc.isFaulted())
        {
             Fault fault = mc.getFault();
             SOAPEnvelope faultMsgEnvelope = fault.generateEnvelope();
             String errorCodeString = faultMsgEnvelope.getBiBusHeader().getCam().getException().getErrorCodeString(); 
             return ("camAuthSystemRecoverable".equalsIgnoreCase(errorCodeString));
        }
        return false;

    }
	
	private void copyC10ContentToC11Directories()
	{
		VM.log(CLASS, 2, "----- Begin copy of C10 content to C11 directories -----");
		
		try {
		
			copyC10Directory("/cognoslaunch.js");
			copyC10Directory("/cr1/");
			copyC10Directory("/drill/");
			copyC10Directory("/icd/");
			copyC10Directory("/mdsrv/");
			copyC10Directory("/prompting/");
			copyC10Directory("/rv/");
			copyC10Directory("/ps/");
			copyC10Directory("/skins/business/branding/");
			copyC10Directory("/skins/corporate/branding/");
			copyC10Directory("/skins/corporate/viewer/");
			copyC10Directory("/skins/corporate/shared/");
			copyC10Directory("/skins/corporate/portal/");
			copyC10Directory("/skins/corporate/prompting/");				
		
		} catch (InvalidPathException ipe) {
			
			VM.log(CLASS, 2, "FAILURE - Invalid source path: " + ipe.getMessage());
			
		}
		
		VM.log(CLASS, 2, "----- End copy of C10 content to C11 directories -----");		
	}
	
	private void copyC10Directory(String filename)
	{
		try {
				final String c10WebcontentDir = Paths.get(c8Configuration.getBinDirectory() + "/../webcontent/").toString();
				final String c11WebcontentDir = Paths.get(c8Configuration.getBinDirectory() + "/../webcontent/bi/").toString();
					
				final Path sourceDir = Paths.get( c10WebcontentDir + filename);
				final Path targetDir = Paths.get( c11WebcontentDir + filename);			
				
				Files.walkFileTree(sourceDir, new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
						Path target = targetDir.resolve(sourceDir.relativize(dir));
						try {
							Files.copy(dir, target, LinkOption.NOFOLLOW_LINKS);
							VM.log(MobileService.CLASS, 2, "SUCCESS - Target directory creation successful: " + target.toString());
						} catch (FileAlreadyExistsException e) {
							// do nothing, directory already exists. this is ok for our purposes of making sure the c10 content is in c11 directories
						} catch (IOException ioe) {
							VM.log(MobileService.CLASS, 2, "FAILURE - I/O error occured while creating directory: " + ioe.getMessage());
						} catch (UnsupportedOperationException uoe) {
							VM.log(MobileService.CLASS, 2, "FAILURE - Cannot copy source directory: " + uoe.getMessage());
						} catch (SecurityException se) {
							VM.log(MobileService.CLASS, 2, "FAILURE - No read permissions for source directory: " + se.getMessage());
						}
						return FileVisitResult.CONTINUE;
					}
			
					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						try {
							Files.copy(file, targetDir.resolve(sourceDir.relativize(file)), LinkOption.NOFOLLOW_LINKS);
							VM.log(MobileService.CLASS, 2, "SUCCESS - Source file copy successful: " + file.toString());
						} catch (FileAlreadyExistsException e) {
							// do nothing, file already exists. this is ok for our purposes of making sure the c10 content is in c11 directories
						} catch (IOException ioe) {
							VM.log(MobileService.CLASS, 2, "FAILURE - I/O error occured while copying file: " + ioe.getMessage());
						} catch (UnsupportedOperationException uoe) {
							VM.log(MobileService.CLASS, 2, "FAILURE - Cannot copy source file: " + uoe.getMessage());
						} catch (SecurityException se) {
							VM.log(MobileService.CLASS, 2, "FAILURE - No read permissions for source file: " + se.getMessage());
						}
						return FileVisitResult.CONTINUE;
					}
			});

		} catch (SecurityException faee) {
			
			VM.log(CLASS, 2, "FAILURE - Cannot access: " + faee.getMessage());
			
		} catch (IOException ioe) {
			
			VM.log(CLASS, 2, "FAILURE - I/O error occured: " + ioe.getMessage());
			
		}
	}
}
