/*
 * Writes a stored markup string straight into the output after XML-decoding it, with no tag of its
 * own. The value's children are never rendered, because generateProgram does not call the
 * inherited generator. A null value produces no output.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.xml.XMLHelper;

import java.io.PrintStream;

public class HtmlHtmlElement extends com.norbevia.mobile.generator.output.html.HtmlElement
{
	//--------
	// Constructor
	//--------
	public HtmlHtmlElement(Document refDocument, IElement parent)
	{
		super(refDocument, 16, parent);
	}

	/**
	 * copy constructor
	 */
	public HtmlHtmlElement( HtmlHtmlElement original )
	{
		super( original );
		m_value = original.m_value;
	}

	//--------
	// methods overridden from Element
	//--------

	public void generateProgram(IGenerator generator, PrintStream stream)
	{
		if (m_value != null)
		{
			// The text is decoded and not re-encoded, so escaped markup in the value reaches the
			// output as real tags.
			stream.print(prepTextValue(m_value));
		}

	}

	/**
	 * debug dump method override
	 */
	public void debugDumpObject( PrintStream stream )
	{
		stream.println("html '" + m_value + "'");
	}

	public void setValue( String value )
	{
		m_value = value;
	}

	public String getValue()
	{
		return m_value;
	}

	private String prepTextValue(String text)
	{
		if (text == null)
			return "";
		// Decoding turns escaped text back into markup; there is no encoding step here, unlike the
		// hyperlink element.
		return XMLHelper.xmlDecode(text);
	}

	//--------
	// Instance variables
	//--------

	private String m_value;


}
