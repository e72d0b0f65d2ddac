package com.norbevia.mobile.astro.util;

import java.io.Reader;
import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Base of the XML handlers: parses the XML in the constructor and keeps the document, with its
 * namespaces, for the subclasses.
 */
public class XMLHandler {

	/**
	 * The parsed document; element namespaces are kept, so XPath prefixes bound to the root
	 * namespace (see Dom4jUtil) match.
	 */
	protected Document document;

	/**
	 * Parses the XML read from the reader.
	 * 
	 * @param reader
	 * @throws DocumentException
	 */
	public XMLHandler(Reader reader) throws DocumentException {
		// Parsed once here. A read failure throws from the constructor, so no handler exists
		// without a document.
		this.document = createReader().read(reader);
	}

	/**
	 * Parses the XML text itself (not a file name or URL).
	 * 
	 * @param xmlText
	 * @throws DocumentException
	 */
	public XMLHandler(String xmlText) throws DocumentException {
		this(new StringReader(xmlText));
	}

	/**
	 * A namespace-aware reader that resolves no external entities and loads no external DTD.
	 */
	private static SAXReader createReader() throws DocumentException {
		SAXReader reader = new SAXReader();
		// With external entities and the external DTD off, parsing never reads files or URLs named
		// in the XML.
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			// A parser without one of these features fails here rather than parsing with it on.
			throw new DocumentException(e);
		}
		return reader;
	}
}
