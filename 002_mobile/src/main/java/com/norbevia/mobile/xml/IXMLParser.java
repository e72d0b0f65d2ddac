/*
 * Abstracts the XML parser: parse reads the stream and passes its SAX events to the given handler.
 */
package com.norbevia.mobile.xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public interface IXMLParser {

	public abstract void parse(InputStream in, DefaultHandler xmlParseDelegate) throws SAXException, IOException;

}
