/*
 * Wraps a dom4j item element that describes one object, with each property stored as a child
 * element named after the property. Properties are added as new children and read back as
 * elements, as a list of names, or as the text of a nested value element. getParentType follows
 * parent, then value, then item to the type attribute.
 */
package com.norbevia.mobile.c8;

import com.norbevia.pogo.pdk.SOAPEnvelope;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.IllegalAddException;

public class C8CMClass {

    private Element m_itemElement;
    
    public C8CMClass(String name)
    {
        m_itemElement = DocumentHelper.createElement("item");
    }

    C8CMClass(Element classElement)
    {
        m_itemElement = classElement;
    }

    /**
     * Every call appends a new child, even when one with that name exists, so a repeated name
     * leaves duplicates; lookups by name return the first match.
     */
    public void addProperty(String name, Element propertyElement) throws IllegalAddException
    {
            Element e = m_itemElement.addElement(name);
            e.add(propertyElement);
    }
    
    public void addProperty(String name, String value)
    {
            Element e = m_itemElement.addElement(name);
            e.addText(value);
    }
    
    public Element getPropertyAsElement(String name) throws NoSuchElementException
    {
        Element e = m_itemElement.element(name);
        if (e == null) {
            throw new NoSuchElementException("Property " + name + " not found.");
        }
        return e;
        
    }
    
    /**
     * Returns child element names in document order, with duplicates repeated; nodeCount also
     * counts text nodes and only sizes the list.
     */
    public List getPropertyList()
    {
        int size = m_itemElement.nodeCount();
        List nameList = new ArrayList(size);
        Element e;
        for (Iterator it = m_itemElement.elementIterator() ; it.hasNext();) {
            e = (Element)it.next();
            nameList.add(e.getQName().getName());
        }
        return nameList;
    }
    
    /**
     * Reads the attribute named by SOAPEnvelope.XSI_TYPE; null when the attribute is absent.
     */
    public String getCMClassName() {
        return m_itemElement.attributeValue(SOAPEnvelope.XSI_TYPE);
    }
    
    public Element getItemElement() {
        return m_itemElement;
    }

    /**
     * Returns def when the property, its value child or the value text is missing or empty. For
     * example, <name><value>x</value></name> gives "x", while an empty value element gives def.
     */
    public String getValue(String property, String def) {
    	String text = null;
    	
    	Element element = m_itemElement.element(property);
    	if (element != null) {
    		Element value = element.element("value");
    		if (value != null) {
    			text = value.getText();
    			if (text != null && text.length() > 0) 
    				return text;    			
    		}    			    		
    	}
    	return def;
    }
    
    public String getParentType() {
    	// need both to be present.
    	Element elParent = m_itemElement.element("parent");
    	if (elParent != null) {
    		// it is a multi-element.
    		Element elVal = elParent.element("value");
    		Element elItem = elVal != null ? elVal.element("item") : null;
    		if (elItem != null) {
				String type = elItem.attributeValue("type");
				return type;
    		}
    	}
    	return null;
    }
    
    /**
     * Matches by substring, so any type containing "agentDefinition" is excluded; null is never
     * excluded.
     */
    public boolean isParentTypeExcluded(String parentType) {
    	boolean excluded = false;
    	if (parentType != null) {
			if (parentType.indexOf("agentDefinition") != -1) 
				excluded = true;
    	}
    	return excluded;
   	
    }
    
}
