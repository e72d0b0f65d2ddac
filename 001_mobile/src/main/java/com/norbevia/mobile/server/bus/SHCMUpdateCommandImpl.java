/*
 * Builds a content-manager update request as SOAP XML and keeps its response. Callers first call
 * addObject, which creates an item, stores it in a pending list and makes it the current object.
 * The property setters then append children to that current object, so each setter must follow an
 * addObject call, or it fails with a NullPointerException on the null field. executeImpl moves
 * every pending item, in the order added, into a SOAP-encoded objects array under the update
 * element and then resets the pending state.
 */
package com.norbevia.mobile.server.bus;

import com.norbevia.mobile.c8.C8ContentManagerCommand;
import com.norbevia.mobile.common.CMException;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;

public class SHCMUpdateCommandImpl extends C8ContentManagerCommand implements SHCMUpdateCommand {
    protected final static QName BUS_UPDATE = new QName("update", BUS_NAMESPACE);
    protected final static QName BUS_OBJECTS = new QName("objects", BUS_NAMESPACE);
    private final static QName BUS_UPDATERESPONSE = new QName("updateResponse", BUS_NAMESPACE);
    private final static QName BUS_PROP_SEARCH_PATH = new QName("searchPath", BUS_NAMESPACE);
    private final static QName BUS_PROP_VALUE = new QName("value", BUS_NAMESPACE);

    /**
     * Items waiting for the next executeImpl, in insertion order; the array length written to the
     * request is taken from this list.
     */
    private Collection<Element> objectElements = new ArrayList<Element>();
    /**
     * Target of every property setter; it is null before the first addObject and again after
     * executeImpl.
     */
    protected Element currentObject;
    private Element updateResponse;

    protected void executeImpl(Element bodyElement) throws CMException {
        Element updateElement = bodyElement.addElement(BUS_UPDATE);
        Element objectsElement = updateElement.addElement("objects");
        objectsElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        String numberOfElements = Integer.toString(objectElements.size());
        // Declares the array length. For example, three pending objects give
        // '<prefix>:baseClass[3]', where the prefix is the bus namespace prefix. The count is read
        // before the loop, so it matches the items moved below.
        objectsElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":baseClass[" + numberOfElements
                + "]");
        Iterator<Element> it = objectElements.iterator();
        while (it.hasNext()) {
            objectsElement.add(it.next());
        }
        // single pass execution
        objectElements.clear();
        // After this reset, a later execute with no new addObject calls sends an empty array with
        // count 0, and the setters fail until addObject is called again.
        currentObject = null;
        addSessionRequestIds("runtimeInfo");
    }

    public void addObject(String type, String searchPath) {
        currentObject = DocumentHelper.createElement("item");
        // The item's xsi:type carries the caller's type: type 'folder' yields '<prefix>:folder'.
        // Every item also gets its search path at once.
        currentObject.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":" + type);
        objectElements.add(currentObject);
        setSearchPath(searchPath);
    }

    protected void setSearchPath(String searchPath) {
        Element sp = currentObject.addElement(BUS_PROP_SEARCH_PATH);
        sp.addAttribute(SOAPEnvelope.XSI_TYPE, "bus:stringProp");
        sp.addElement(BUS_PROP_VALUE).addText(searchPath);
    }

    public void setAdvancedSettingsProp(String value) {
        Element as = currentObject.addElement(new QName("advancedSettings", BUS_NAMESPACE));
        // A null value is sent as an explicit nil-typed element with no value child, rather than
        // being left out.
        if (value != null) {
            as.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":anyType");
            as.addElement(BUS_PROP_VALUE).addText(value);
        } else {
            as.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":nil");
        }
    }

    protected void setKeyElement(Element itemElement, String configurationPropertyName) {
        Element keyElem = itemElement.addElement("key");
        keyElem.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        keyElem.addText(configurationPropertyName);
    }

    protected void setValueElement(Element itemElement, String configurationPropertyValue) {
        Element valueElem = itemElement.addElement("value");
        valueElem.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.XSD_STRING);
        valueElem.addText(configurationPropertyValue);
    }

    /**
     * Set the item element. There is one item element per item composed by a key and the value
     * 
     * @param valueElement
     * @param globalConfigurationProperty
     */
    protected void setItemElement(Element valueElement, Map.Entry<String, String> globalConfigurationProperty) {
        // Each entry becomes a stringMapEntry item whose key and value are both typed xsd:string,
        // through setKeyElement and setValueElement.
        Element itemElem = valueElement.addElement("item");
        itemElem.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":stringMapEntry");
        String configurationPropertyName = globalConfigurationProperty.getKey();
        setKeyElement(itemElem, configurationPropertyName);
        String configurationPropertyValue = globalConfigurationProperty.getValue();
        setValueElement(itemElem, configurationPropertyValue);
    }

    /**
     * Set the mobile configuration properties, as a collection of string pairs (ex :ENABLE_VIEW_REPORT, true).
     */
    public void setMobileConfigurationProp(Collection<Map.Entry<String, String>> mobileConfiguration) {
        Element mobileConfigurationElement = currentObject.addElement("mobileConfiguration");
        mobileConfigurationElement.addAttribute(SOAPEnvelope.XSI_TYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":stringMapEntryArrayProp");
        Element valueElement = mobileConfigurationElement.addElement("value");
        valueElement.addAttribute(SOAPEnvelope.XSI_TYPE, SOAPEnvelope.SOAP_ENC_ARRAY);
        // The declared length comes from the collection size, so two entries give
        // 'stringMapEntry[2]'. The loop below then adds one item per entry, in iteration order.
        valueElement.addAttribute(SOAPEnvelope.SOAP_ENC_ARRAYTYPE, BIBusEnvelope.NS_BUS.getPrefix() + ":stringMapEntry[" + Integer.toString(mobileConfiguration.size()) + "]");
        Iterator<Map.Entry<String, String>> it = mobileConfiguration.iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> globalConfigurationProperty = it.next();
            setItemElement(valueElement, globalConfigurationProperty);
        }
    }

    protected void handleResponseImpl(Element bodyElement) throws CMException {
        // Keeps the first updateResponse child, or null when the body has none; getUpdateResponse
        // returns null until this has run.
        updateResponse = bodyElement.element(BUS_UPDATERESPONSE);
    }

    public Element getUpdateResponse() {
        return updateResponse;
    }
}
