package com.norbevia.mobile.adminconsole;

import com.norbevia.cclcfgapi.CCLConfigurationUtils;
import com.norbevia.mobile.standardedition.SERes;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.contentmanager.ContentManagerCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;
import com.norbevia.portal.utils.CCLLocaleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * Builds one Content Manager add request: objects are queued with addObject and given properties
 * by the setters, then all are sent together on execute.
 */
public class AdminConsoleContentManagerAddCommand extends ContentManagerCommand
{
    public static final QName BUS_ADDRESPONSE = new QName("addResponse", BUS_NAMESPACE);

    public static final QName BUS_PROP_NAME = new QName("name", BUS_NAMESPACE);

    public static final QName BUS_PROP_VALUE = new QName("value", BUS_NAMESPACE);

    public static final QName BUS_PROP_LOCALE = new QName("locale", BUS_NAMESPACE);

    public static final QName BUS_PROP_DISABLED = new QName("disabled", BUS_NAMESPACE);

    public static final QName BUS_PROP_LAYOUT = new QName("layout", BUS_NAMESPACE);

    public static final QName BUS_PROP_ICON_URI = new QName("iconURI", BUS_NAMESPACE);

    public static final QName BUS_PROP_METADATA = new QName("metadata", BUS_NAMESPACE);

    public static final QName BUS_PROP_DEFAULT_NAME = new QName("defaultName", BUS_NAMESPACE);

    public static final QName BUS_PROP_PORTLET = new QName("portlet", BUS_NAMESPACE);

    public static final QName BUS_PROP_SEARCH_PATH = new QName("searchPath", BUS_NAMESPACE);

    public static final QName BUS_PROP_DISPLAY_SEQUENCE = new QName("displaySequence", BUS_NAMESPACE);

    public static final QName BUS_ADD = new QName("add", BUS_NAMESPACE);

    protected Element addResponse;

    protected String search;

    protected String updateAction;

    protected Collection<Element> elements = new ArrayList<Element>();

    /**
     * The resource paths are set up on every construction so SERes lookups in setName find this
     * jar's strings.
     */
    public AdminConsoleContentManagerAddCommand()
    {
        //force the resources to be used for this jar
        SERes.initialize(new String[] { 
        		"../webapps/p2pd/WEB-INF/classes/mobile", 
        		CCLConfigurationUtils.resolveEffectivePath("../configuration") + "/../webapps/p2pd/WEB-INF/classes/mobile" });
    }

    /**
     * Set the parent folder for the new objects.
     * 
     * @param search
     */
    public void setSearch(String search)
    {
        this.search = search;
    }

    /**
     * Get parent folder for the new objects.
     * 
     * @return the parent search path
     */
    public String getSearch()
    {
        return this.search;
    }

    /**
     * Set the update action.
     * 
     * @param action
     *            the update action sent with the add request
     */
    public void setUpdateAction(String action)
    {
        this.updateAction = action;
    }

    protected void handleResponseImpl(Element bodyElement) throws CommandExecutionException
    {
        // keep the add response to read the new search path from it
        addResponse = bodyElement.element(AdminConsoleContentManagerAddCommand.BUS_ADDRESPONSE);
    }

    protected void executeImpl(Element bodyElement) throws CommandExecutionException
    {
        // build the add request
        Element addElement = bodyElement.addElement(AdminConsoleContentManagerAddCommand.BUS_ADD);
        Element searchElement = addElement.addElement("search");
        searchElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        searchElement.addText(getSearch());

        Element objectsElement = addElement.addElement("objects");
        objectsElement.addAttribute(SOAPEnvelope.XSI_TYPE, "SOAP-ENC:Array");
        objectsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":baseClass[]");

        // move all queued objects into the request
        Iterator<Element> it = elements.iterator();
        while (it.hasNext())
        {
            Element element = it.next();
            objectsElement.add(element);
        }
        // The queue is emptied after each request, so running the command again sends no objects
        // unless new ones are added.
        elements.clear();

        // Options are written only when an update action was set; otherwise the request carries
        // none.
        if (updateAction != null)
        {
            addUpdateAction(addElement);
        }

        addSessionRequestIds("add");
    }

    /**
     * Add the options with the update action to the add request.
     * 
     * @param addElement
     */
    protected void addUpdateAction(Element addElement)
    {
        Element optionsElement = addElement.addElement("options");
        optionsElement.addAttribute(SOAPEnvelope.XSI_TYPE, "addOptions");
        // Always true when reached from executeImpl, which checks the same condition first.
        if (updateAction != null)
        {
            // add the update action
            Element updateActionElement = optionsElement.addElement("updateAction");
            updateActionElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":updateActionEnum");
            updateActionElement.addText(updateAction);
        }
    }

    /**
     * Add a new object.
     * 
     * @param type
     *            the name of the new object (excluding the "bus namespace")
     * @return new element for additional customization
     */
    public Element addObject(String type)
    {
        // The element is returned and also kept in the queue, so setter calls on it after this
        // still change what is sent.
        Element currentObject = DocumentHelper.createElement("item");
        currentObject.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + type);
        elements.add(currentObject);

        return currentObject;
    }

    /**
     * Set the multilingual name of the object.
     * 
     * @param currentObject
     *            element to add the name property to
     * @param nameLabel
     *            the name of the object
     */
    public void setName(Element currentObject, String nameLabel)
    {
        // get all the locales and make sure that the name has all the locales -- all the locales we support
        String[] supportedProductLocales = CCLLocaleUtils.getProductLocalesAsStrings();
        // The declared array size matches the number of items added below; for 5 locales
        // the type says [5] while 5 items follow.
        int numberOfSupportedProductLocales = supportedProductLocales.length;

        // set the multilingual name
        Element nameElement = currentObject.addElement(BUS_PROP_NAME);
        nameElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":multilingualTokenProp");

        Element valueElement = nameElement.addElement(BUS_PROP_VALUE);
        valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, "SOAP-ENC:Array");
        valueElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":multilingualToken["
                + String.valueOf(numberOfSupportedProductLocales) + "]");

        //Retrieve localized string from SERes
        String localizedNameLabel = null;
        
        //iterate through all the supported locales to fill up the name for each
        for (int i = 0; i < supportedProductLocales.length; i++)
        {
            String productLocaleString = supportedProductLocales[i];
            
            //get the product locale for what it is supported in CM
            Locale productLocale = new Locale(productLocaleString);
            
            localizedNameLabel = SERes.singleton.getString(nameLabel, productLocale);
            
            //If no translation was found, fall back to 'en'
            if(localizedNameLabel.equals(nameLabel))
                localizedNameLabel = SERes.singleton.getString(nameLabel, new Locale("en"));

            Element itemElement = DocumentHelper.createElement("item");
            itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + "multilingualString");

            Element itemLocaleElement = itemElement.addElement(BUS_PROP_LOCALE);
            itemLocaleElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.XSD_STRING);
            itemLocaleElement.setText(productLocaleString);

            Element itemValueElement = itemElement.addElement(BUS_PROP_VALUE);
            itemValueElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.XSD_STRING);
            itemValueElement.setText(localizedNameLabel);

            valueElement.add(itemElement);
        }

    }

    /**
     * Set the disabled parameter for an object.
     * 
     * @param currentObject
     *            the object to set the property on
     * @param disabled
     *            the disabled state of the object.
     */
    public void setDisabled(Element currentObject, boolean disabled)
    {
        // set the disabled property
        Element disbledElement = currentObject.addElement(BUS_PROP_DISABLED);
        disbledElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":booleanProp");
        disbledElement.addElement(BUS_PROP_VALUE).addText(Boolean.toString(disabled));
    }

    /**
     * Set the display sequence of an object.
     * 
     * @param currentObject
     *            the object to set the property on
     * @param displaySequence
     *            the position of the object in the display order.
     */
    public void setDisplaySequence(Element currentObject, int displaySequence)
    {
        // set the display sequence property
        Element displayElement = currentObject.addElement(BUS_PROP_DISPLAY_SEQUENCE);
        displayElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":nonNegativeIntegerProp");
        displayElement.addElement(BUS_PROP_VALUE).addText(Integer.toString(displaySequence));
    }

    /**
     * Get the search path of the newly created item.
     * 
     * @return the search path of the newly created item, or null if there is none
     */
    public String getResponseSearchPath()
    {
        if (this.addResponse != null)
        {
            // The leading // searches the whole document, not only below addResponse, and takes
            // the first match.
            Element value = (Element) addResponse.selectSingleNode("//searchPath/value");
            if (value == null)
            {
                return null;
            } else
            {
                return value.getTextTrim();
            }
        }

        return null;
    }

    public void setLayout(Element currentObject, String layout)
    {
        // A null layout adds no property at all, the same rule as setIconURI and setMetadata.
        if (layout != null)
        {
            // set the layout property
            Element disbledElement = currentObject.addElement(BUS_PROP_LAYOUT);
            disbledElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":xmlEncodedXMLProp");

            Element valueElement = disbledElement.addElement(BUS_PROP_VALUE).addText(layout);
            valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":xmlEncodedXML");
        }
    }

    public void setIconURI(Element currentObject, String iconURI)
    {
        if (iconURI != null)
        {
            // set the icon URI property
            Element iconURIElement = currentObject.addElement(BUS_PROP_ICON_URI);
            iconURIElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":anyURIProp");

            iconURIElement.addElement(BUS_PROP_VALUE).addText(iconURI);
        }
    }

    public void setMetadata(Element currentObject, String metadata)
    {
        if (metadata != null)
        {
            // set the metadata property
            Element metadataElement = currentObject.addElement(BUS_PROP_METADATA);
            metadataElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":xmlEncodedXMLProp");

            Element valueElement = metadataElement.addElement(BUS_PROP_VALUE).addText(metadata);
            valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":xmlEncodedXML");
        }
    }

    public void setDefaultName(Element currentObject, String defaultName)
    {
        // Unlike the other optional setters there is no null check here.
        Element defaultNameElement = currentObject.addElement(BUS_PROP_DEFAULT_NAME);
        defaultNameElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":tokenProp");
        defaultNameElement.addElement(BUS_PROP_VALUE).addText(defaultName);
    }

    public void setPortlet(Element currentObject, String portletSearchPath)
    {
        Element portletElement = currentObject.addElement(BUS_PROP_PORTLET);
        portletElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":baseClassArrayProp");

        Element valueElement = portletElement.addElement(BUS_PROP_VALUE);
        valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, "SOAP-ENC:Array");
        valueElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":baseClass[]");

        Element itemElement = DocumentHelper.createElement("item");
        itemElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + "portlet");

        Element searchPathElement = itemElement.addElement(AdminConsoleContentManagerAddCommand.BUS_PROP_SEARCH_PATH);
        searchPathElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + "stringProp");

        Element searchPathElementValue = searchPathElement.addElement(AdminConsoleContentManagerAddCommand.BUS_PROP_VALUE);
        searchPathElementValue.setText(portletSearchPath);

        valueElement.add(itemElement);
    }
}
