/*
 * Wraps the HTML of its children in an anchor. The href is the hyperlink from setUrl, rebuilt with
 * the MOB_HYPERLINK user info, or the raw string if it cannot be parsed as a URI. When no URL has
 * been set, the children are written without any link.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.xml.XMLHelper;

import java.io.PrintStream;
import java.net.URISyntaxException;

public class HtmlHLinkElement extends com.norbevia.mobile.generator.output.html.HtmlElement
{
	//--------
	// Constructor
	//--------
	public HtmlHLinkElement(Document refDocument, IElement parent)
	{
		super(refDocument, 27, parent);
	}

	/**
	 * copy constructor
	 */
	public HtmlHLinkElement( HtmlHLinkElement original )
	{
		super( original );
		target = original.target;
	}

	// --------
	// methods inherited from HtmlElement
	// --------
 
	public void setUrl( String s )
	{
		try
		{			
			// Stores the tagged form so the rendered href carries MOB_HYPERLINK.
			target = HtmlGrammar.generateHyperlinkTaggedUri(s);
		}
		catch (URISyntaxException e)
		{
			// On a parse failure the link keeps the caller's unmodified string.
			target = s;
			e.printStackTrace();
		}
	}

	//--------
	// methods overridden from Element
	//--------

	public void generateProgram(IGenerator generator, PrintStream stream)
	{
		if (target != null)
		{
			stream.print("<a href=\"");
			// Runs xmlDecode before encodeXml, so the attribute value gets one encoding pass. A
			// null target becomes "".
			stream.print(prepTextValue(target));
			stream.print("\">");
		}

		// output the HTML for the children of this parent
		super.generateProgram(generator, stream);

		// Closes the anchor only when one was opened, so the tags stay balanced.
		if (target != null)
		{
			stream.print(HtmlGrammar.HTML_LINK_CLOSE);
		}
	}

	private String prepTextValue(String text)
	{
		if (text == null)
			return "";
		return XMLHelper.encodeXml(XMLHelper.xmlDecode(text));
	}

	/**
	 * debug dump method override
	 */
	public void debugDumpObject( PrintStream stream )
	{
		stream.println("target '" + target + "'");
	}


	//--------
	// Instance variables
	//--------

	private String target;
}
