package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.xml.IXMLParser;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.SAXException;

/**
 * An interface whose concrete implementation provides drill through data
 * parsed from an XML source.
 */
public interface IDrillthroughContextXMLHandler
{
    /**
     * Returns the drill-through context built by the most recent doParse call.
     */
    IDrillthroughContext getDrillContext();

    /**
     * Parses the XML read from the stream with the given parser and fills the context that
     * getDrillContext returns.
     */
    void doParse(IXMLParser parser, InputStream in) throws SAXException, IOException;
}
