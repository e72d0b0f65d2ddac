package com.norbevia.mobile.c8;

import com.norbevia.mobile.server.admin.IAdminNotifier;
import com.norbevia.mobile.server.monitoring.InteractiveReportMonitoringController;

/**
 * Server settings and directories for the mobile application connecting to the gateway.
 */
public interface IC8Configuration {

    /**
     * @return path to put in portal items as parent. e.g. /content is cm path to content manager root object. In some
     *         cases the consumer want to be childof a particular item. e.g. /content/folder[...].
     */
    public abstract String getConsumerRoot();

    /**
     * @return full path to dispatcher
     */
    public String getC8DispatcherUrl();

    /**
     * @return full path to gateway
     */
    public String getC8GatewayUrl();

    /**
     * @return the fully qualified gateway url
     */
    public String getFullyQualifiedC8GatewayUrl();

    /**
     * @return the configuration dir for this server instance.
     */
    public String getConfigurationDirectory();

    /**
     * @return the mobile dir for this server app instance.
     */
    public String getMobileDirectory();

    /**
     * @return the bin dir for this server app instance.
     */
    public String getBinDirectory();

    /**
     * @return the log dir for this server app instance.
     */
    public String getLogDirectory();

    /**
     * @return the schema dir for this server app instance.
     */
    public String getSchemaDirectory();

    /**
     * @return the temp dir for this server app instance.
     */
    public String getTempDirectory();

    /**
     * The unit is not stated by this interface.
     */
    public int getSessionInactivityTimeout();

    public String getC8ServerLocale();

    public InteractiveReportMonitoringController getMonitoringController();

    public boolean getHtml5PromptsFlag();
    
    public boolean getMobileEnableC11RegularReportsFlag();
    
    /**
     * @return information around a c8 gateway url
     */
    public C8UrlInformation getC8UrlInformation();

    /**
     * @param adminNotifier the adminNotifier to set
     */
    public void setAdminNotifier(IAdminNotifier adminNotifier);

    /**
     * @return the adminNotifier
     */
    public IAdminNotifier getAdminNotifier();
    
}
