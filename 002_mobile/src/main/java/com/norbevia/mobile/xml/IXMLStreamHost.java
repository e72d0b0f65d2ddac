/*
 * Callbacks a host implements to learn of an XMLStream's states: a state's start with its SAX
 * attributes, its end with text, or an invalid element.
 */
package com.norbevia.mobile.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;

public interface IXMLStreamHost {

	public abstract void onStreamStartState(XMLStream xmlStream, int xmlStreamState, Attributes attributes) throws SAXParseException;

	public abstract void onStreamEndState(XMLStream xmlStream, int xmlStreamState, String text) throws SAXParseException;

	public abstract void onStreamInvalidElement(XMLStream xmlStream, int xmlStreamState, String text) throws SAXParseException;

}
