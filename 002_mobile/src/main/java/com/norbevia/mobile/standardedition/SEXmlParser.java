package com.norbevia.mobile.standardedition;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.xml.IXMLParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The <code>SEXmlParser</code> class provides the ability to parse XML documents.
 *
 */
public class SEXmlParser implements IXMLParser
{
    private static SAXParserFactory s_factory;
    
    //
    // Initialize our copy of the factory.
    //
    static
    {
        // One factory is shared by all parsers; each constructor makes its own SAXParser from it.
        s_factory = SAXParserFactory.newInstance();
        s_factory.setNamespaceAware(true);
        try
        {
            // do not resolve external entities
            s_factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // If either feature is refused, the parser keeps its own defaults for both.
            s_factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (Exception ex)
        {
            // the parser does not support these features; keep its defaults
        }
    }

    // the SAX parser used for parsing.
    private SAXParser m_parser;

    /**
     * Constructs a new xml parser.
     * 
     * @exception CMException
     *                thrown when the SAX parser cannot be created.
     */

    public SEXmlParser() throws CMException
    {
        try
        {
            m_parser = s_factory.newSAXParser();
        }
        catch (SAXException ex)
        {
            // SAX failures map to 1009 and configuration failures to 1008.
            throw new CMException(1009, ex);
        }
        catch (ParserConfigurationException ex)
        {
            throw new CMException(1008, ex);
        }
    }

    //
    // Parse the IO stream using a SAX Parser.
    //
    public void parse(InputStream inputStream, DefaultHandler handler) throws SAXException, IOException
    {
        // A SAXParser is not meant for concurrent use, so one instance should parse one stream at
        // a time.
        m_parser.parse(inputStream, handler);
    }

}
