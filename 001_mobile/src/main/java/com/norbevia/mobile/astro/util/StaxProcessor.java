/*
 * Base for StAX-driven XML readers: loadFromXML creates a stream reader and passes it to the
 * subclass's processXMLStream, which can walk child elements with parseList and getText. sbText is
 * a reusable buffer that getText clears on each call.
 */
package com.norbevia.mobile.astro.util;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

public abstract class StaxProcessor {
	protected StringBuilder sbText = new StringBuilder();

	/**
	 * Expects the parser on an enclosing start tag and returns after its end tag. getText consumes
	 * a matching child through its end tag, hence the depth decrement; for
	 * <list><item>a</item></list> depth goes 1, 2, back to 1, then 0 at </list>.
	 */
	protected void parseList(XMLStreamReader parser, String elementName, TextHandler textHandler) throws Exception
	{
		int depth = 1;
		
		while (depth > 0)
		{
			int event = parser.next();
			switch (event)
			{
			case XMLEvent.START_ELEMENT:
				depth++;
				if (elementName.equals(parser.getLocalName()))
				{
					String text = getText(parser, sbText);
					textHandler.handleText(text);
					depth--;
				}
				break;
			case XMLEvent.END_ELEMENT:
				if (--depth == 0)
				{
					return;
				}
				break;
			}
		}
	}
	
	/**
	 * Same walk, but the handler must consume the matched element up to its end tag for the depth
	 * count to stay right.
	 */
	protected void parseList(XMLStreamReader parser, String elementName, ElementHandler elementHandler) throws Exception
	{
		int depth = 1;
		
		while (depth > 0)
		{
			int event = parser.next();
			switch (event)
			{
			case XMLEvent.START_ELEMENT:
				depth++;
				if (elementName.equals(parser.getLocalName()))
				{
					elementHandler.handleElement(parser);
					depth--;
				}
				break;
			case XMLEvent.END_ELEMENT:
				if (--depth == 0)
				{
					return;
				}
				break;
			}
		}
	}
	
	/**
	 * Collects character data of the current element and its nested elements until the matching
	 * end tag; depth 0 ends the while loop, since the inner break only leaves the switch.
	 */
	protected String getText(XMLStreamReader parser, StringBuilder sb) throws Exception
	{
		sb.setLength(0);
		int depth = 1;
		while (depth > 0)
		{
			int event = parser.next();
			switch (event)
			{
			case XMLStreamConstants.CHARACTERS:
				sb.append(parser.getText());
				break;
			case XMLStreamConstants.START_ELEMENT:
				depth++;
				break;
			case XMLStreamConstants.END_ELEMENT:
				if (--depth == 0)
				{
					break;
				}
			}
		}
		
		return sb.toString();
	}

	protected abstract void processXMLStream(XMLStreamReader parser) throws Exception;

    public void loadFromXML(InputStream is) throws Exception
    {
    	XMLInputFactory factory = XMLInputFactory.newInstance();
    	// do not resolve external entities from untrusted input
    	factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    	XMLStreamReader parser = factory.createXMLStreamReader(is);
    	processXMLStream(parser);
    }
	
    public interface TextHandler
    {
    	public void handleText(String text) throws Exception;	
    }

    public interface ElementHandler
    {
    	public void handleElement(XMLStreamReader parser) throws Exception;	
    }

}
