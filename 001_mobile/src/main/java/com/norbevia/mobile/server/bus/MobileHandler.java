/*
 * Hosts the mobile service inside the bus engine. configure and reconfigure pass the bus
 * Configuration to applyC8Configuration, which copies the gateway, dispatcher, directories, locale
 * and session timeout into fields. It also compares the database and notification elements with
 * their last serialized form and reports whether anything changed. start, resume, suspend, stop
 * and reconfigure create or dispose the single MobileService under one lock, and invokeImpl and
 * getAsyncRequest read that reference under the same lock and forward requests to it. The stored
 * values reach the rest of the server through the IC8Configuration getters. Failures while
 * configuring or starting are logged and become a not-startable flag instead of propagating.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.ccs.service.ConfigMgr;
import com.norbevia.mobile.c8.C8UrlInformation;
import com.norbevia.mobile.c8.IC8Configuration;
import com.norbevia.mobile.c8.OutputTypeManager;
import com.norbevia.mobile.c8.perflog.PerfLoggerFactory;
import com.norbevia.mobile.log4j.L4Logger;
import com.norbevia.mobile.server.admin.IAdminNotifier;
import com.norbevia.mobile.server.core.SCConfiguration;
import com.norbevia.mobile.server.factory.MobileServiceFactory;
import com.norbevia.mobile.server.monitoring.InteractiveReportMonitorFactory;
import com.norbevia.mobile.server.monitoring.InteractiveReportMonitoringController;
import com.norbevia.mobile.server.monitoring.MobileInteractiveReportList;
import com.norbevia.mobile.server.monitoring.MobileInteractiveReportMonitorFactory;
import com.norbevia.mobile.server.monitoring.MobileInteractiveReportMonitoringController;
import com.norbevia.mobile.server.monitoring.MobileInteractiveReports;
import com.norbevia.mobile.standardedition.DOM4JUtil;
import com.norbevia.mobile.status.IStatusProvider;
import com.norbevia.mobile.status.STStatusProviders;
import com.norbevia.mobile.vm.VM;
import com.norbevia.pogo.async.AsyncService;
import com.norbevia.pogo.async.Asyncable;
import com.norbevia.pogo.monitoring.jmx.report.InteractiveReportMonitorMBean;
import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.Configuration;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.XMLWriter;

public class MobileHandler
    extends
    BasicHandler
    implements
    Asyncable,
    IC8Configuration,
    IStatusProvider
{

    /**
     * Names of configuration value elements read by applyC8Configuration. MOB is tried first for
     * the database instance and CM is the fallback. NC holds the notification configuration, and
     * instances is the child under MOB or CM whose first element is taken.
     */
    private static final String ELEMENT_CM = "CM";
    private static final String ELEMENT_MOB = "MOB";
    private static final String ELEMENT_NC = "NC"; // notification configuration
    private static final String ELEMENT_INSTANCES = "instances";
    
    // positions of the element and its string form in the element info lists
    private static final int DBELEMENT_INDEX_OBJECT = 0;
    private static final int DBELEMENT_INDEX_STRING = 1;
    /**
     * The notification list built by getNcElement uses the same layout: the element at 0 and its
     * serialized XML at 1.
     */
    private static final int NCELEMENT_INDEX_OBJECT = 0;
    private static final int NCELEMENT_INDEX_STRING = 1;
    
    /**
     * Passed as the source class to every VM.log call in this handler.
     */
    private static Class CLASS = MobileHandler.class;
    /**
     * Set by the constructor, so getInstance returns the most recently constructed handler, or
     * null before one exists.
     */
    private static MobileHandler s_mobileHandler;
    /**
     * Guards service and the configuration fields, so lifecycle calls, configuration and the
     * service hand-off to requests never interleave.
     */
    private final Object lock = new Object();
    private SCConfiguration configuration;
    private String advancedSettings = null;
    private String consumerRoot;
    
    /**
     * The single live service. It is null before start or resume, after stop or suspend, and after
     * a failed creation, and while it is null, incoming requests are not processed.
     */
    private MobileService service = null;
    /**
     * Serialized XML of the last applied database instance element; a database change is detected
     * by comparing the new serialization with it. It is null until the first configuration, so the
     * first call always counts as changed.
     */
    private String dbConfigElementStringRep = null;
    private Element cbConfigElement = null;
    /**
     * Serialized XML of the last applied notification element, compared in the same way as the
     * database string.
     */
    private String ncConfigElementStringRep = null;
    private Element ncConfigElement = null;
    
    private String c8DispatcherUrl;
    private String c8GatewayUrl;
    private String fqC8GatewayUrl;
    private String c8ConfigurationDirectory;
    private String c8MobileDirectory;
    private String c8BinDirectory;
    private String schemaDirectory;
    private String c8LogDirectory;
    private String c8TempDirectory;
    private String c8ServerLocale;
    private String viewerVersion;
    /**
     * Kept when neither the AAA inactivityTimeout nor the Session.InactivityTimeout setting
     * supplies a value.
     */
    private int c8SessionInactivityTimeout = 3600;
    private C8UrlInformation c8UrlInformation;
    
    private InteractiveReportMonitoringController monitoringController;
    private InteractiveReportMonitorMBean monitoringMBean;
    /**
     * Set to true when configure, start, resume or reconfigure throws. Any successful configure,
     * start or resume clears it. A reconfigure with unchanged input uses it to repeat the
     * not-startable flag.
     */
    private boolean failedConfiguration = false;
    
    IAdminNotifier adminNotifier = null;

    /**
     * Registers for status reports and creates one queued and one in-progress report list, which
     * the monitoring controller and the registered MBean share. It also installs SHIPFLogger as
     * VM.logger and publishes this instance for getInstance.
     */
    public MobileHandler() {
        super(null);
        STStatusProviders.getInstance().addProvider("mobile handelr", this);
        MobileInteractiveReports aQueuedReportsList = new MobileInteractiveReportList();
        MobileInteractiveReports aInProgressReportsList = new MobileInteractiveReportList();
        monitoringController = new MobileInteractiveReportMonitoringController(aQueuedReportsList, aInProgressReportsList);
        InteractiveReportMonitorFactory irmFactory = new MobileInteractiveReportMonitorFactory();
        monitoringMBean = irmFactory.createAndRegisterInteractiveReportMonitor(aQueuedReportsList, aInProgressReportsList, monitoringController);
        VM.logger = new SHIPFLogger();
        s_mobileHandler = this;
    }

    public void compose_impl(PogoEngine engine)
        throws PogoException
    {
        VM.log(CLASS, 1, "begin compose_impl");

        VM.log(CLASS, 1, "begin compose_impl");
    }

    public void configure(Configuration busConfiguration)
    {
        // Holding the lock for the whole call keeps start, resume and reconfigure from running
        // while fields are being replaced.
        synchronized (lock) {
            try {
                VM.log(CLASS, 1, "start configure");

                // updateFidelitySettings reads viewerVersion and configuration, which this call
                // sets, so the order cannot be swapped.
                applyC8Configuration(busConfiguration);
                // notify the fidelity manager of the updated platforms
                updateFidelitySettings();
                
                VM.log(CLASS, 0, "consumerRoot read from system.xml: " + consumerRoot);

                VM.log(CLASS, 1, "end configure");
                
                // configure never creates the service; that waits for start or resume, which use
                // the elements stored here.
                failedConfiguration = false;
            } catch (Throwable t ) {
                VM.log(CLASS, 3, t);
                
                // just catch and log, then flag the server as not-startable
                failedConfiguration = true;
                // Any Throwable, including errors from the version parsing in
                // updateFidelitySettings, ends here.
                flagNotStartable();
            }
        }
    }

    public void dispose()
    {
        STStatusProviders.getInstance().removeProvider(this);
        VM.log(CLASS, 1, "start dispose");
        VM.log(CLASS, 1, "end dispose");
    }
    
    public void initialize()
    {
        VM.log(CLASS, 1, "start initialize");

        VM.log(CLASS, 1, "end initialize");
    }

    public void start()
    {
        synchronized (lock) {
            try {
                VM.log(CLASS, 1, "start start");

                // it is possible start could be called more than once
                if (service != null) {
                    service.dispose();
                    service = null;
                }
                // Uses the database and notification elements kept by the last configuration,
                // which may be null.
                service = MobileServiceFactory.getInstance().create(this, cbConfigElement, ncConfigElement, configuration, monitoringMBean);
    
                VM.log(CLASS, 1, "end start");
                
                failedConfiguration = false;
            } catch (Throwable t ) { 
                VM.log(CLASS, 3, t);
                
                // just catch and log, then flag the server as not-startable
                failedConfiguration = true;
                flagNotStartable();
            }
        }
    }

    public void stop()
    {
        // Unlike suspend, stop also terminates the performance loggers. Only the disposal runs
        // under the lock.
        VM.log(CLASS, 1, "start stop");
        
        synchronized (lock) {
            if (service != null) {
                service.dispose();
                service = null;
            }
        }

        PerfLoggerFactory.terminate();

        VM.log(CLASS, 1, "end stop");
    }

    public void suspend(boolean immediate)
    {
        VM.log(CLASS, 1, "start suspend");
        
        synchronized (lock) {
            if (service != null) {
                service.dispose();
                service = null;
            }
        }

        VM.log(CLASS, 1, "end suspend");
    }
    
    // make the output type manager aware of the platforms that are set to benefit from full report fidelity,
    // and set the AR drill fidelity from the viewer version.
    private void updateFidelitySettings()
    {
        // The default applies when the key is missing, and the null check covers getString
        // returning null.
        String res = configuration.getString("Reports.FidelityPlatforms","IOS, WEBAPP");
        if( res == null ){
            res="IOS, WEBAPP";
        }
        // The string is split on commas only; this method does not trim the spaces around the
        // names.
        StringTokenizer tokenizer = new StringTokenizer( res, "," );
        
        OutputTypeManager.getInstance().setFidelityPlatforms( tokenizer );
        
        // also deal with report fidelity in AR
        // the viewer version must be newer than 10.2.5001.1, compared segment by segment
        boolean bARFidelity = false;
        
        // An empty viewer version leaves AR drill fidelity off.
        if( !viewerVersion.isEmpty() )
        {
            int dotOffset = viewerVersion.indexOf(".");
            // lastIndexOf searching backwards from the first dot finds the last dash before that
            // dot, which strips any prefix. For example, "X-10.2.5002.0" becomes "10.2.5002.0".
            // With no dash the index is -1, and the increment makes the substring start at 0.
            int dashOffset = viewerVersion.lastIndexOf("-", dotOffset);
            
            String sVersion = viewerVersion.substring( ++dashOffset );
            
            int [] iVersion = { 10, 2, 5001, 1 };
            String [] sSeparator = { ".", ".", ".", "-" }; 
            
            // Segments are compared left to right and the first difference decides. For
            // "10.2.5002.0", 10 and 2 match and 5002 > 5001 gives true. For "10.1.9999.9", 1 < 2
            // stops with false. An exact "10.2.5001.1" matches all four segments and stays false.
            for( int segIx = 0; segIx < 4; segIx++ )
            {
                int sepOffset = sVersion.indexOf( sSeparator[segIx] );
                
                String sSegment = sVersion;
                
                // When the separator is missing (or sits at index 0), the whole remainder is
                // parsed as the segment. parseInt throws NumberFormatException on any non-digit
                // text, and the caller's catch then flags the server as not startable.
                if( sepOffset > 0 )
                {
                    sSegment = sVersion.substring(0,sepOffset);
                    sVersion = sVersion.substring(sepOffset+1);
                }
                
                int segVersion = Integer.parseInt(sSegment);
                
                if( segVersion > iVersion[segIx]  )
                {
                    bARFidelity = true;
                    break;
                } 
                else if (segVersion < iVersion[segIx] )
                {
                    break;
                }
            }
        }
        
        OutputTypeManager.getInstance().setARDrillFidelity(bARFidelity);
    }

    public void reconfigure(Configuration busConfiguration)
    {
        synchronized (lock) {
            try {
                VM.log(CLASS, 1, "start reconfigure");
                
                boolean changed = applyC8Configuration(busConfiguration);

                updateFidelitySettings();
                
                // The service is rebuilt only while it is running. A stopped handler picks up the
                // new settings at the next start or resume.
                if (changed) {
                    if (service != null) {
                        service.dispose();
                        service = MobileServiceFactory.getInstance().create(this, cbConfigElement, ncConfigElement, configuration, monitoringMBean);
    
                        failedConfiguration = false;
                    }
                } else {
                    // When the input is unchanged after an earlier failure, the flag is raised
                    // again and the method returns before logging the end, since the same settings
                    // would fail again.
                    if (failedConfiguration) {
                        flagNotStartable();
                        return;
                    }
                }

                VM.log(CLASS, 1, "end reconfigure");
            } catch (Throwable t ) {
                VM.log(CLASS, 3, t);
                
                // just catch and log, then flag the server as not-startable
                failedConfiguration = true;
                flagNotStartable();
            }
        }
    }

    public void resume()
    {
        synchronized (lock) {
            try {
                VM.log(CLASS, 1, "start resume");
    
                // it is possible resume could be called more than once
                if (service != null) {
                    service.dispose();
                    service = null;
                }
                service = MobileServiceFactory.getInstance().create(this, cbConfigElement, ncConfigElement, configuration, monitoringMBean);
    
                VM.log(CLASS, 1, "end resume");
                
                failedConfiguration = false;
            } catch (Throwable t ) { 
                VM.log(CLASS, 3, t);
                
                // just catch and log, then flag the server as not-startable
                failedConfiguration = true;
                flagNotStartable();
            }
        }
    }

    public void invokeImpl(MessageContext mc)
        throws PogoException
    {
        // The reference is copied under the lock, and the call runs outside it, so a long request
        // does not block lifecycle calls. A null copy means the request is dropped without
        // processing.
        MobileService serviceCopy;
        synchronized (lock) {
            serviceCopy = service;
        }
        
        if (serviceCopy != null) {
            serviceCopy.invokeImpl(mc);
        }
    }

    @Override
    public String getC8ServerLocale()
    {
        return c8ServerLocale;
    }

    @Override
    public String getC8DispatcherUrl()
    {
        return c8DispatcherUrl;
    }

    @Override
    public String getC8GatewayUrl()
    {
        return c8GatewayUrl;
    }
    
    @Override
    public String getFullyQualifiedC8GatewayUrl()
    {
        return fqC8GatewayUrl;
    }

    @Override
    public String getConfigurationDirectory()
    {
        return c8ConfigurationDirectory;
    }

    @Override
    public String getMobileDirectory()
    {
        return c8MobileDirectory;
    }

    @Override
    public String getBinDirectory()
    {
        return c8BinDirectory;
    }

    @Override
    public String getSchemaDirectory()
    {
        return schemaDirectory;
    }

    @Override
    public String getLogDirectory()
    {
        return c8LogDirectory;
    }
    
    @Override
    public String getTempDirectory()
    {
        return c8TempDirectory;
    }

    @Override
    public final int getSessionInactivityTimeout()
    {
        return c8SessionInactivityTimeout;
    }
    
    @Override
    public InteractiveReportMonitoringController getMonitoringController()
    {
        return monitoringController;
    }

    @Override
    public void setAdminNotifier(IAdminNotifier adminNotifier)
    {
        this.adminNotifier = adminNotifier;
    }

    @Override
    public IAdminNotifier getAdminNotifier()
    {
        return adminNotifier;
    }
    
    @Override
    public String getStatus()
    {
        // StringBuffer writes a null URL as the text "null", so the status can be produced before
        // configuration.
        StringBuffer sb = new StringBuffer();
        
        sb.append("<c8Configuration>");
        
        sb.append("<gatewayUrl>"); sb.append(c8GatewayUrl); sb.append("</gatewayUrl>");
        sb.append("<dispatcherUrl>"); sb.append(c8DispatcherUrl); sb.append("</dispatcherUrl>");
        
        sb.append("</c8Configuration>");
        
        return sb.toString();
    }
    
    /**
     * Returns true when the global settings, the advanced settings, the database element or the
     * notification element differ from what was last applied. Plain values such as URLs,
     * directories and locale are overwritten on every call but do not count as changes. The first
     * call always returns true because no database string is stored yet.
     */
    private boolean applyC8Configuration(Configuration busConfiguration)
        throws Exception
    {
        ICCLConfiguration config = busConfiguration.getICCLConfiguration();
        
        c8GatewayUrl = config.getValue("gateway", true);
        c8DispatcherUrl = config.getValue("internalDispatcher", true);
        // configuration, bin, mobile and log directories are all relative to bin for now
        c8ConfigurationDirectory = config.resolveEffectivePath("../configuration");
        c8MobileDirectory = config.resolveEffectivePath("../mobile");
        c8BinDirectory = config.resolveEffectivePath(".");
        schemaDirectory = config.resolveEffectivePath("../webcontent/schemas/mobile");
        c8LogDirectory = config.resolveEffectivePath("../logs");
        c8ServerLocale = config.getValue("serverLocale", true);
        
        c8TempDirectory = config.getValue("temp", true);
        // A missing or empty temp value falls back to ../temp, resolved like the other paths.
        if (c8TempDirectory == null || c8TempDirectory.equals("")) {
            c8TempDirectory = config.resolveEffectivePath("../temp");
        }
        
        ConfigMgr.getInstance().populateConfig(config);
        // Reads c8GatewayUrl, so it must follow the assignment above.
        calculateFullyQualifiedC8GatewayURL();

        c8UrlInformation = new C8UrlInformation(c8GatewayUrl);
        
        viewerVersion = config.getComponentVersion("VIEWER");

        // first time in we are configuring
        if (VM.logger2 == null) {
            // The second logger is created only once per process, so the startup lines are logged
            // only on the first configuration.
            VM.logger2 = L4Logger.createLogger();
            VM.log(CLASS, 1, "IBM Norbevia Mobile 11.2.2.2.7");
            VM.log(CLASS, 1, "Java version: " + System.getProperty("java.version"));
            VM.log(CLASS, 0, "c8ServerLocale:" + c8ServerLocale); 
        }
        
        if (configuration == null) {
            // The settings file is loaded only once, from the configuration directory known at
            // that point. Later calls apply changes to the same object.
            configuration = new SCConfiguration(c8ConfigurationDirectory + "/mob.settings.xml");
        }
        
        boolean configurationHasChanged = false;
        
        Element mobileConfigurationElement = config.getValueElement("mobileConfiguration", false);
        
        if(mobileConfigurationElement != null)
        {   
            configurationHasChanged = configuration.applyCMGlobalSettings(mobileConfigurationElement);
        }
        
        Element settingsElement = config.getValueElement("advancedSettings", false);
        if (settingsElement != null) {    
            String newAdvancedSettings = settingsElement.getText();
            if (configuration.applyCMAdvancedSettings(newAdvancedSettings)) {
                configurationHasChanged = true;
            }
            
            if (configuration.getAdvancedSettingsUpdateRequired()) {
                configuration.updateAdvancedSettingsIfNecessary();
            }

            advancedSettings = configuration.getAdvancedSettingsXmlString();
            VM.log(CLASS, 1, "received advanced settings from CM; settings are different from last time");
        }
        VM.log(CLASS, 0, "need to cleanup CM's copy of advanced settings: " + Boolean.toString(configuration.getAdvancedSettingsUpdateRequired())); 
        
        // getDbElement fills this list with the element and its serialized string, or leaves it
        // empty.
        ArrayList<Object> dbElementInfo = new ArrayList<Object>(2);
        getDbElement( MobileHandler.ELEMENT_MOB, config, dbElementInfo );
        
        // if not found try older element of CM 
        if( ( dbElementInfo.size() < 1 ) || 
            ( dbElementInfo.get( MobileHandler.DBELEMENT_INDEX_OBJECT ) == null ) )
        {
            getDbElement( MobileHandler.ELEMENT_CM, config, dbElementInfo );
        }
        // neither holds an instance: no database element, which start reports as missing
        while( dbElementInfo.size() < 2 )
        {
            dbElementInfo.add( null );
        }
        
        // String.equals returns false for a null argument, so a database element that disappears
        // also counts as a change.
        if (dbConfigElementStringRep != null && dbConfigElementStringRep.equals(dbElementInfo.get(MobileHandler.DBELEMENT_INDEX_STRING))) {
            VM.log(CLASS, 1, "received database configuration; settings haven't changed from last time");
        } else {
            cbConfigElement = (Element)dbElementInfo.get( MobileHandler.DBELEMENT_INDEX_OBJECT );
            dbConfigElementStringRep = (String)dbElementInfo.get(MobileHandler.DBELEMENT_INDEX_STRING);
            
            configurationHasChanged = true;
            VM.log(CLASS, 1, "received database configuration; settings are different from last time");
        }

        // get the notification information
        ArrayList<Object> ncElementInfo = getNcElement(config);
        // When both strings match, the previous element objects are kept and nothing counts as
        // changed.
        if (ncConfigElementStringRep != null && ncConfigElementStringRep.equals(ncElementInfo.get(NCELEMENT_INDEX_STRING))) {
            VM.log(CLASS, 1, "received notification configuration; settings haven't changed from last time");
        }
        else {
            ncConfigElement = (Element)ncElementInfo.get( NCELEMENT_INDEX_OBJECT );
            ncConfigElementStringRep = (String)ncElementInfo.get(NCELEMENT_INDEX_STRING);
            
            configurationHasChanged = true;
            VM.log(CLASS, 1, "received notification configuration; settings are different from last time");
        }
        
        
        // An AAA inactivityTimeout that cannot be parsed is logged and ignored, and the previous
        // timeout stays in effect.
        Element aaaE = config.getValueElement("AAA",true);
        if( aaaE != null )
        {
            Document d = DOM4JUtil.df.createDocument( aaaE );
            Element to = ( Element )d.selectSingleNode( "//crn:parameter[@name='inactivityTimeout']/crn:value" );
            if( to != null )
            {
                try {
                    int timeout = Integer.parseInt( to.getText());
                    c8SessionInactivityTimeout = timeout;
                } catch( Exception e ) {
                    VM.log(CLASS, 3, "inactivityTimeout could not be parsed into an integer");
                    
                }
            }
        }
        
        int sessionInactivityTimeout = configuration.getInt("Session.InactivityTimeout", 0);
        // A positive Session.InactivityTimeout overrides AAA. For example, with AAA at 1800 a
        // setting of 900 gives 900, while a setting of 0 leaves 1800.
        if (sessionInactivityTimeout > 0) {
            c8SessionInactivityTimeout = sessionInactivityTimeout;
        }
        
        // the consumer root comes from Portal.ConsumerRoot, or else from the portal system.xml below bin
        if (configurationHasChanged) {
            VM.log(CLASS, 1, "configuration has changed, so initializing consumer root");
            // Runs on the first call and whenever a change is detected, so Portal.ConsumerRoot
            // changes outside those cases are not picked up.
            initConsumerRoot( configuration );
        }

        VM.log(CLASS, 0, "configuration has changed: " + Boolean.toString(configurationHasChanged)); 
        
        return configurationHasChanged;
    }

    @Override
    public String getConsumerRoot()
    {
        // Callers get "/content" until initConsumerRoot has run.
        if( consumerRoot == null )
        { 
            return "/content";
        }

        return consumerRoot;
    }
    
    private void initConsumerRoot( SCConfiguration configuration)
    {
        VM.log(CLASS, 0, "initializing consumerRoot from advanced settings...");

        // first thing to do is to the read the value from Portal.ConsumerRoot
        String cr =  configuration.getString( "Portal.ConsumerRoot", null );
        // A null or empty Portal.ConsumerRoot falls through to the portal system.xml.
        if( ( cr != null ) && ( cr.length() > 0 ) )
        {
            VM.log(CLASS, 0, "> using mobile advanced settings consumer-root: " + cr);

            consumerRoot = cr;
            return;
        }

        consumerRoot = readConsumerRoot();
    }

    private String readConsumerRoot()
    {
        // The path is resolved relative to the bin directory.
        File f = new File( getBinDirectory() + "/../templates/ps/portal/system.xml" );
        String consumerRoot = "/content";
        
        // A missing file, a missing parameter, empty text and any exception all leave "/content";
        // exceptions are logged, not thrown.
        try {
            if( f.exists() )
            {
                Element el = DOM4JUtil.read( new FileInputStream(f) );
                Document doc = DOM4JUtil.df.createDocument( el );

                Node n = doc.selectSingleNode( "//system/param[@name=\"consumer-root\"]");
                if( n != null )
                {
                    consumerRoot = n.getText();
                    if( consumerRoot == null || consumerRoot.length() == 0 )
                    {
                        consumerRoot = "/content";
                    }
                    
                    VM.log(CLASS, 0, "consumer-root has been set to: " + consumerRoot);
                }
            }
        } catch ( Exception e ) {
            VM.log(CLASS, 3, e);
        }
        
        return consumerRoot;
    }
    
    private boolean getDbElement(String rootElementName, ICCLConfiguration config, ArrayList<Object> elementInfo)
        throws IOException, CCLConfigurationException
    {
        // Only the first child of instances is used, and any further instances are ignored.
        Element cmElt = config.getValueElement(rootElementName, true);
        
        if (cmElt != null) {
            Element instancesElt = cmElt.element(ELEMENT_INSTANCES);
            if (instancesElt != null) {
                Iterator<?> instanceIt = instancesElt.elementIterator();
                // When instances exists but has no child, nothing is added and true is still
                // returned. The caller then sees an empty list and tries the fallback element.
                if (instanceIt.hasNext()) {
                    Element newCmElement = (Element)instanceIt.next();
                    // The indexed adds require an empty list, because they place the element at 0
                    // and the string at 1.
                    elementInfo.add(DBELEMENT_INDEX_OBJECT, newCmElement );
                    
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    XMLWriter xmlWriter = new XMLWriter( baos );
                    xmlWriter.write(newCmElement);
                    xmlWriter.flush();
                    elementInfo.add(DBELEMENT_INDEX_STRING, baos.toString() );
                }
                
                return true;
            }
        }
        
        return false;
    }
    
    protected ArrayList<Object> getNcElement(ICCLConfiguration config)
            throws CCLConfigurationException, IOException
    {
    	// Returns a two-entry list (the element and its serialized XML) when NC exists, and null
    	// otherwise.
    	Element ncElt = config.getValueElement(ELEMENT_NC, true);
        if (ncElt != null) {
            ArrayList<Object> ncElementInfo = new ArrayList<Object>(2);
            ncElementInfo.add(NCELEMENT_INDEX_OBJECT, ncElt);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            XMLWriter xmlWriter = new XMLWriter(baos);
            xmlWriter.write(ncElt);
            xmlWriter.flush();
            ncElementInfo.add(NCELEMENT_INDEX_STRING, baos.toString());
            return ncElementInfo;
        }
        
        return null;
    }
          
    public AsyncService getAsyncRequest(MessageContext mc)
    {
        MobileService serviceCopy;
        synchronized (lock) {
            serviceCopy = service;
        }
        
        // The service itself acts as the AsyncService, but only for requests it classifies as
        // asynchronous. The threshold is reset to 10 on every such request before the service is
        // returned. Otherwise null is returned and the request is handled synchronously.
        if (serviceCopy != null && serviceCopy.isAsyncRequest(mc)) {
            // Set a low async threshold value.
            serviceCopy.setAsyncThreshold(10);
            return serviceCopy;
        } else {
            return null;
        }
    }
    
    public static MobileHandler getInstance() {
        return s_mobileHandler;
    }
    
    public static void main(String[] args) {
    }
    
    protected void calculateFullyQualifiedC8GatewayURL()
    {
        // Rebuilds the gateway URL with the canonical host name, keeping the scheme, port and path
        // and dropping user info, query and fragment. Any exception, such as a null or malformed
        // URL or an unknown host, leaves the raw gateway URL in use.
        String c8Gateway = getC8GatewayUrl();
        try {
            URI uri = new URI(c8Gateway);
            String fqHostName = getFullyQualifiedHostName(uri.getHost());
            URI finalUri = new URI(uri.getScheme(), // scheme
                                   null,  // user info
                                   fqHostName,  // host
                                   uri.getPort(),  // port
                                   uri.getPath(),  // path
                                   null,  // query
                                   null); // fragment
            fqC8GatewayUrl = finalUri.toString();
        }
        catch(Exception e) {
            fqC8GatewayUrl = c8Gateway;
        }
    }
    
    protected String getFullyQualifiedHostName(String host)
        throws Exception
    {
        InetAddress ia = InetAddress.getByName(host);
        // getCanonicalHostName returns the textual IP address when no fully qualified name can be
        // found.
        return ia.getCanonicalHostName();
    }

    @Override
    public boolean getHtml5PromptsFlag() {
        // Defaults to true when the key is absent.
        return configuration.getBoolean("Reports.HTML5PromptsFlag", true);
    }

    @Override
    public boolean getMobileEnableC11RegularReportsFlag() {
        // Defaults to true when the key is absent.
        return configuration.getBoolean("Mobile.EnableC11RegularReports", true);
    }

    @Override
    public C8UrlInformation getC8UrlInformation() {
        return c8UrlInformation;
    }
}
