package com.norbevia.mobile.internal.xml;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * W3C DOM helpers for reading small XML fragments.
 */
public final class XmlUtils
{
    /**
     * Static helpers only.
     */
    private XmlUtils()
    {
    }

    /**
     * Parses the whole text of the reader; external entities and external DTDs are not loaded.
     */
    public static Document readDocument(Reader reader) throws Exception
    {
        // A new factory per call, so these settings apply to this parse only.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getLocalName is null, and only the full tag name would
        // match.
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Entity references stay as nodes instead of being replaced by their text.
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new InputSource(reader));
    }

    public static Element getRoot(Document document)
    {
        return document.getDocumentElement();
    }

    /**
     * The first direct child element whose tag name or local name is the given name, else null.
     */
    public static Element getFirstChildElementByName(Element parent, String name)
    {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
        {
            // Both name forms are tried: "x:item" matches by local name "item" as well as by
            // "x:item". Only direct children are searched, and non-element nodes are skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && (name.equals(child.getNodeName()) || name.equals(child.getLocalName())))
            {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * The text content of the element, or null for a null element.
     */
    public static String getText(Element element)
    {
        // Returns the joined text of all descendants. An empty element gives "".
        return element == null ? null : element.getTextContent();
    }
}
