package com.norbevia.mobile.c8.request;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * 
 * This class is a wrapper around an Element, this enables easier access to
 * String key values of children elements, as well as grabbing children elements
 * which one doesn't know the tag prefix for
 */
public class ElementWrapper {
    /**
     * The wrapper keeps the element it is given and every change made through getSourceElement
     * shows up in this wrapper.
     */
    private Element sourceElement;

    /**
     * Constructor
     */
    public ElementWrapper(Element sourceElement) {
        this.sourceElement = sourceElement;
    }

    /**
     * get the first child with the specified namespace, or null if no child
     * with that name space may be found
     */
    public ElementWrapper getChildWithNameSpace(Namespace namespace) {
        // A lookup matches the first child in document order; later siblings with the same
        // namespace are skipped.
        List children = sourceElement.elements();
        for (ListIterator it = children.listIterator(); it.hasNext();) {
            Element child = (Element) it.next();
            if (child.getNamespace().equals(namespace)) {
                return new ElementWrapper(child);
            }
        }

        return null;
    }

    /**
     * find the first child with the specified name, or null if no child with
     * that name may be found
     */
    public ElementWrapper getChildWithName(String name) {
        List children = sourceElement.elements();
        for (ListIterator it = children.listIterator(); it.hasNext();) {
            Element child = (Element) it.next();
            // Matching uses the local name only, so a child with any prefix or namespace can
            // match.
            if (child.getName().equals(name)) {
                return new ElementWrapper(child);
            }
        }

        return null;
    }

    /**
     * get the trimmed text of the first child with the specified name, or null
     * if no child with that name may be found
     */
    public String getChildValueWithName(String name) {
        List children = sourceElement.elements();
        for (ListIterator it = children.listIterator(); it.hasNext();) {
            Element child = (Element) it.next();
            if (child.getName().equals(name)) {
                // An element that is present but empty gives an empty string here, while a missing
                // element gives null.
                return child.getTextTrim();
            }
        }

        return null;
    }

    /**
     * This method returns true ifs the given element would be considered an
     * array, the requirement being that you have a soapenc:arrayType attribute
     */
    public boolean isArray() {
        List attributes = sourceElement.attributes();
        Iterator i = attributes.iterator();

        while (i.hasNext()) {
            Attribute att = (Attribute) i.next();

            String localName = att.getName();
            String uriName = att.getNamespaceURI();

            // Both the local name and the namespace must match, so an arrayType attribute in any
            // other namespace does not count.
            if ((localName.equals(C8SOAPConstant.ATTRIBUTE_ARRAY_TYPE)) && (uriName.equals(C8SOAPConstant.NS_URI_SOAP_ENC))) {
                return true;
            }
        }

        return false;
    }

    /**
     * return the value of getName() on the sourceElement
     */
    public String getName() {
        return sourceElement.getName();
    }

    /**
     * return the textValue of the sourceElement
     */
    public String getText() {
        // Unlike getChildValueWithName, this returns the text without trimming.
        return sourceElement.getText();
    }

    /**
     * construct an ArrayList of ElementWrappers, one for each of the children
     * of our sourceElement
     */
    public List getChildren() {
        // A new list is built on each call, so adding to or removing from it does not change the
        // element.
        ArrayList children = new ArrayList();

        Iterator it = sourceElement.elementIterator();
        while (it.hasNext()) {
            Element element = (Element) it.next();
            children.add(new ElementWrapper(element));
        }

        return children;
    }

    /**
     * @return Returns the sourceElement.
     */
    public Element getSourceElement() {
        return sourceElement;
    }

    /**
     * @return the value of the given attribute on the sourceElement
     */
    public String getAttributeValue(QName qname) {
        // Looks the attribute up by its full qualified name, so the namespace must match as well
        // as the name.
        return sourceElement.attributeValue(qname);
    }
}
