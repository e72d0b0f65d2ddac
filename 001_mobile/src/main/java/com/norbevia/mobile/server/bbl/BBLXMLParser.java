/*
 * Parses an IBBLData buffer with a SAX parser that has external entities and external DTD loading
 * switched off. Events go through BBLXMLHandler to the given delegate.
 */
package com.norbevia.mobile.server.bbl;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class BBLXMLParser implements IBBLXMLParser
{
    @Override
    public void parse(IBBLData xmlData, IBBLXMLHandler xmlHandler) throws Exception
    {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Do not resolve external entities or DTDs
        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        SAXParser saxParser = spf.newSAXParser();
        // The cast requires a BBLData instance; any other IBBLData implementation throws
        // ClassCastException.
        BBLData d = (BBLData) xmlData;
        ByteArrayInputStream bais = new ByteArrayInputStream(d.asByteArray());
        saxParser.parse(new InputSource(bais), new BBLXMLHandler(xmlHandler));
    }
}
