package com.norbevia.mobile.adminconsole;

import com.norbevia.mobile.common.CMIDs;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.portal.common.logging.ServiceLogger;
import com.norbevia.portal.fragment.autoregistration.IAutoRegistrationPlugin;

import org.dom4j.Element;

public class AdminConsoleAutoRegistration implements IAutoRegistrationPlugin
{
    /**
     * Search path in CM of where to create the "Top Tab" in CM for the "Top Tab" in RAP for the remote config fragment.
     */
    private static final String ADMIN_CONSOLE_SEARCH_PATH     = "/portal/portalPackage[@name='Administration']/pageletFolder[@name='Pagelets']/pageletFolder[@name='Console']";

    /**
     * Search path in CM of where the portlet (Remote Configuration Portlet) has been created
     */
    private static final String REMOTE_CONFIG_PORTLET_SEARCH_PATH = "/portal/portalPackage[@name='Administration']/portletFolder[@name='Portlets']/portletProducer[@name='IBM Norbevia Mobile Admin']/portlet[@name='Remote Configuration']";

    /**
     * Search path in CM of where the portlet (Server Configuration Portlet) has been created
     */
    private static final String SERVER_CONFIG_PORTLET_SEARCH_PATH = "/portal/portalPackage[@name='Administration']/portletFolder[@name='Portlets']/portletProducer[@name='IBM Norbevia Mobile Admin']/portlet[@name='Server Configuration']";

    /**
     * Search path in CM of where the portlet (Theme Configuration) has been created
     */
    private static final String ADMIN_SKIN_PORTLET_SEARCH_PATH = "/portal/portalPackage[@name='Administration']/portletFolder[@name='Portlets']/portletProducer[@name='IBM Norbevia Mobile Admin']/portlet[@name='Theme Configuration']";

    /**
     * Creates the console folder, three pagelets and one portlet instance in each, in that order;
     * returns false if any Content Manager call fails.
     */
    public boolean execute(ServiceLogger serviceLogger)
    {

        try
        {
            // add the root folder where the MobileAdmin folder goes
            String mobileAdminTabSearchPath = addPageletFolder(ADMIN_CONSOLE_SEARCH_PATH, CMIDs.LABEL_TOPTAB);

            // Each pagelet is added under the folder path returned above, so the folder must be
            // created first; if that call yields null the pagelets get a null parent.
            final String remoteConfigurationPageletSearchPath = addPagelet(mobileAdminTabSearchPath, CMIDs.LABEL_LEFTTAB,
                    "icon_mobile_remoteconfig_update.gif", 30);
            final String serverConfigurationPageletSearchPath = addPagelet(mobileAdminTabSearchPath, CMIDs.SRV_CONF_FRAGMENT_TITLE,
                    "icon_mobile_serverconfig_update.gif", 20);

            // Display sequences 30, 20 and 10 order the three pagelets; the skin pagelet reuses
            // the server configuration icon.
            final String skinningPagletPath = addPagelet(mobileAdminTabSearchPath, CMIDs.SKIN_FRAGMENT_TITLE,
                    "icon_mobile_serverconfig_update.gif", 10);

            // add the actual portlet since we have all the requirements,
            // ie. the create pagelet, the portlet producer and portlet
            addPorletInstance(remoteConfigurationPageletSearchPath, REMOTE_CONFIG_PORTLET_SEARCH_PATH);
            // Portlet instances can only be added once their pagelet exists, because each instance
            // is created under the search path returned by addPagelet.
            addPorletInstance(serverConfigurationPageletSearchPath,SERVER_CONFIG_PORTLET_SEARCH_PATH);
            addPorletInstance(skinningPagletPath, ADMIN_SKIN_PORTLET_SEARCH_PATH);
            // True only when every add completed; any failure returns false from the catch blocks
            // below, leaving objects added before the failure in place.
            return true;

        } catch (SoapFaultException e)
        {
            serviceLogger
                    .error("Unable to add folder to CM. SOAPFault, " + e.getMessage() + " -- " + e.getDetail(), e);
        } catch (CommandExecutionException e)
        {
            serviceLogger.error("Unable to add folder to CM. " + e.getMessage(), e);
        }
        return false;
    }

    /**
     * A method used to add the folder structure for Norbevia Mobile Administration fragment to Norbevia Content Manager
     * 
     * @param parentSearchPath
     * @throws CommandExecutionException
     */
    public String addPageletFolder(String parentSearchPath, String objName) throws CommandExecutionException
    {
        // Each object gets its own command, since a command's queued objects are cleared once it
        // runs.
        AdminConsoleContentManagerAddCommand addCmd = createCommand(parentSearchPath);

        // create a folder object in CM
        Element currentObject = addCmd.addObject("pageletFolder");
        addCmd.setName(currentObject, objName);
        addCmd.setDisabled(currentObject, false);

        // execute the call
        String searchPath = executeCommand(addCmd);

        return searchPath;
    }

    /**
     * A method used to add the pagelet of a type to Norbevia Content Manager.
     * 
     * @param parentSearchPath
     *            the "Top Tab" that this pagelet is a part of or where it goes in CM
     * @param objName
     *            the "Left Tab" of this pagelet in CM
     * @param iconName
     *            the icon used for this pagelet
     * @param displaySequence
     *            where to order this pagelet
     * @return the CM search path for this pagelet
     * @throws CommandExecutionException
     *             this wraps any exception that is thrown by any CM call
     */
    public String addPagelet(String parentSearchPath, String objName, String iconName, int displaySequence)
            throws CommandExecutionException
    {
        AdminConsoleContentManagerAddCommand addCmd = createCommand(parentSearchPath);

        // create a pagelet object in CM
        Element currentObject = addCmd.addObject("pagelet");
        addCmd.setName(currentObject, objName);
        addCmd.setDisabled(currentObject, false);

        // Single column at width 100 holding one portlet slot with id "content"; addPorletInstance
        // sets defaultName "content" to fill that slot.
        String layout = "<layout version=\"1\"><portletOptions hideBorders=\"true\" hideTitleBars=\"true\" hideEditMode=\"true\"/><column width=\"100\"><portlet id=\"content\"/></column></layout>";

        addCmd.setLayout(currentObject, layout);
        addCmd.setIconURI(currentObject, iconName);
        // Only users with the canUseMobileAdministration capability see this pagelet.
        String metadata = "<meta><requiredCapabilities>canUseMobileAdministration</requiredCapabilities></meta>";
        addCmd.setMetadata(currentObject, metadata);
        addCmd.setDisplaySequence(currentObject, displaySequence);
        String searchPath = executeCommand(addCmd);
        return searchPath;
    }

    /**
     * Initialize a new instance of the custom content manager command.
     * 
     * @param parentSearchPath
     *            the parent for the new object
     * @return the command
     */
    protected AdminConsoleContentManagerAddCommand createCommand(String parentSearchPath)
    {
        // create the special add command
        AdminConsoleContentManagerAddCommand addCmd = new AdminConsoleContentManagerAddCommand();
        addCmd.setSearch(parentSearchPath);
        // Every add is sent with updateAction "update", so it goes out with an options block
        // instead of being a plain add.
        addCmd.setUpdateAction("update");
        // All adds run as a trusted request under "CPS" instead of the caller's own rights.
        addCmd.setDoTrustedRequest(true, "CPS");
        return addCmd;
    }

    /**
     * Execute the command a return the CM search path for the item.
     * 
     * @param addCmd
     * @return the CM search path for the item.
     * @throws CommandExecutionException
     */
    protected String executeCommand(AdminConsoleContentManagerAddCommand addCmd) throws CommandExecutionException
    {
        addCmd.execute();
        // get the search path for the new object - this is needed to add more objects under it
        String searchPath = addCmd.getResponseSearchPath();
        return searchPath;
    }

    /**
     * In order for the portlet to show up we need to have a portletInstance. So the portlet is already defined when the
     * structure is created for the fragment with Norbevia Mobile Admin Fragment so we just need to add the instance of that
     * portlet to the left tab (pagelet). The portlet <b>MUST</b> already exist in order for this call to work.
     * 
     * @param parentSearchPath
     * @param portletSearchPath
     * @return the CM search path for the portlet instance
     * @throws CommandExecutionException
     */
    public String addPorletInstance(String parentSearchPath, String portletSearchPath)
            throws CommandExecutionException
    {
        AdminConsoleContentManagerAddCommand addCmd = createCommand(parentSearchPath);

        // create a portlet instance object in CM
        Element currentObject = addCmd.addObject("portletInstance");
        // Must match the portlet id "content" in the pagelet layout set in addPagelet.
        addCmd.setDefaultName(currentObject, "content");
        addCmd.setDisabled(currentObject, false);
        // The portlet at portletSearchPath must already exist; this only links an instance to it.
        addCmd.setPortlet(currentObject, portletSearchPath);
        String searchPath = executeCommand(addCmd);
        return searchPath;
    }
}
