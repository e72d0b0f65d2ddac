package com.norbevia.mobile.tagsoup;

import com.norbevia.mobile.xml.IXMLParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.ccil.cowan.tagsoup.AutoDetector;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The HTML counterpart of SEXmlParser: parses possibly malformed HTML with TagSoup and sends SAX
 * events to the handler. The input is read as UTF-8.
 */
public class Parser implements IXMLParser
{
    /**
     * The TagSoup property that decides how the byte stream becomes characters.
     */
    private static final String AUTO_DETECTOR_PROPERTY = "http://www.ccil.org/~cowan/tagsoup/properties/auto-detector";

    public void parse(InputStream in, DefaultHandler handler) throws SAXException, IOException
    {
        // A TagSoup parser is not meant for concurrent use, so each parse gets its own.
        org.ccil.cowan.tagsoup.Parser parser = new org.ccil.cowan.tagsoup.Parser();
        // Replaces TagSoup's detection, so any encoding declared inside the document is not used.
        parser.setProperty(AUTO_DETECTOR_PROPERTY, new AutoDetector() {
            public Reader autoDetectingReader(InputStream i) {
                try {
                    return new InputStreamReader(i, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // Every JVM must support UTF-8, so this platform-default branch is not
                    // expected to run.
                    return new InputStreamReader(i);
                }
            }
        });
        parser.setContentHandler(handler);
        // DefaultHandler implements both interfaces, so one handler receives the content and the
        // parse errors.
        parser.setErrorHandler(handler);
        parser.parse(new InputSource(in));
    }
}
