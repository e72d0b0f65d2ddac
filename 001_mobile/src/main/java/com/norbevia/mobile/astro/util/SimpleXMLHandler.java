package com.norbevia.mobile.astro.util;

import java.io.Reader;

import org.dom4j.Document;
import org.dom4j.DocumentException;

/**
 * A more simple xml handler that exposes the parsed document
 * 
 */
public class SimpleXMLHandler extends XMLHandler {

	/**
	 * Constructor
	 * 
	 * @param reader
	 * @throws DocumentException
	 */
	public SimpleXMLHandler(Reader reader) throws DocumentException {
		super(reader);
	}

	/**
	 * Constructor
	 * 
	 * @param reader
	 * @throws DocumentException
	 */
	public SimpleXMLHandler(String reader) throws DocumentException {
		super(reader);
	}

	public Document getDocument() {
		// Exposes the protected document from XMLHandler, parsed by the constructor.
		return this.document;
	}

}
