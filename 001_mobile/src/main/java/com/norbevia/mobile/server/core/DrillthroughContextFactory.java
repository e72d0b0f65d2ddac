/*
 * Turns a drill-through context string into an IDrillthroughContext by parsing it as XML with one
 * of two SAX handlers. Text starting with '%' is URL-decoded first, and its root prefix then picks
 * the viewer handler for authored drill requests or the generic XML handler. The handler reads the
 * text's UTF-8 bytes through a parser that does not resolve external entities or load external
 * DTDs. Every failure, including a null value, surfaces as CMException 2025.
 */
package com.norbevia.mobile.server.core;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.drill.IDrillthroughContext;
import com.norbevia.mobile.server.drill.ViewerDrillthroughContextHandler;
import com.norbevia.mobile.standardedition.IDrillthroughContextXMLHandler;
import com.norbevia.mobile.standardedition.XMLDrillThroughContextHandler;
import com.norbevia.mobile.xml.IXMLParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DrillthroughContextFactory {

    public static IDrillthroughContext parseDrillthroughContext(String value) throws CMException {

        try {
            IXMLParser parser = new IXMLParser() {

                public void parse(InputStream inputStream, DefaultHandler defaultHandler) throws SAXException, IOException {
                    try {
                        // A new factory is built on each parse call, so the disabled features
                        // apply to every parse and no parser state is shared between calls.
                        SAXParserFactory factory = SAXParserFactory.newInstance();
                        // do not resolve external entities or DTDs
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        factory.newSAXParser().parse(inputStream, defaultHandler);
                    } catch (ParserConfigurationException e) {
                        throw new SAXException(e);
                    }
                }
            };

            if (value.startsWith("%")) //$NON-NLS-1$
                value = URLDecoder.decode(value);

            IDrillthroughContextXMLHandler handler;
            // This is a literal prefix test on the decoded text, so an XML declaration or leading
            // whitespace before the root sends the value to the generic handler.
            if (value.startsWith("<authoredDrillRequest>")) { //$NON-NLS-1$
                handler = new ViewerDrillthroughContextHandler();
            } else {
                handler = new XMLDrillThroughContextHandler();
            }

            ByteArrayInputStream is = new ByteArrayInputStream(value.getBytes("UTF-8")); //$NON-NLS-1$

            handler.doParse(parser, is);
            return handler.getDrillContext();
        } catch (Exception e) {
            // The message embeds the value as it stood after any decoding, together with the
            // cause's message.
            throw new CMException(2025, "failed to parse drill context '" + value + "': " + e.getMessage()); //$NON-NLS-1$
        }
    }
}
