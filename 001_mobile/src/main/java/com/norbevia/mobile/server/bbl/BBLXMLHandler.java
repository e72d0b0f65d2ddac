/*
 * Adapts SAX callbacks to an IBBLXMLHandler delegate, wrapping attributes in BBLAttributes and
 * copying text chunks into Strings; both error callbacks forward only the message.
 */
package com.norbevia.mobile.server.bbl;

import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class BBLXMLHandler extends DefaultHandler
{
    private IBBLXMLHandler delegate = null;

    public BBLXMLHandler(IBBLXMLHandler handlerDelegate)
    {
        delegate = handlerDelegate;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes)
    {
        // Passes the qualified name rather than localName, so the delegate sees names as written,
        // including any prefix.
        delegate.startElement(name, new BBLAttributes(attributes));

    }

    @Override
    public void endElement(String uri, String localName, String name)
    {
        delegate.endElement(name);
    }

    @Override
    public void characters(char[] ch, int start, int length)
    {
        // SAX may split one text node across several calls, so the delegate can receive text in
        // pieces.
        delegate.foundText(new String(Arrays.copyOfRange(ch, start, start + length)));
    }

    @Override
    public void error(SAXParseException spe)
    {
        delegate.parseErrorOccurred(spe.getLocalizedMessage());
    }

    @Override
    public void fatalError(SAXParseException spe)
    {
        delegate.parseErrorOccurred(spe.getLocalizedMessage());
    }
}
