/*
 * Renders a header as a div carrying the "header" CSS class added at construction, with the
 * children's HTML between the opening and closing tags. isFocusable reports it as focusable.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

public class HtmlHeaderElement extends HtmlElement
{
	public HtmlHeaderElement(Document page, IElement parent)
	{
		super(page, 5, parent);
		addCssClass("header");
	}

	/**
	 * copy constructor
	 */
	public HtmlHeaderElement( HtmlHeaderElement original )
	{
		super( original );
	}

	/**
	 * @see com.norbevia.mobile.generator.Element#generateProgram(IGenerator, PrintStream)
	 */
	public void generateProgram(IGenerator generator, PrintStream stream)
	{
		// The open prefix is completed with ">" before the children are written, and the closing
		// div follows them. That order keeps the children inside the header.
		stream.print(generateTagOpen(HtmlGrammar.MNEMONIC_HEADER_BEGIN, HtmlGrammar.HTML_TAG_END));
		super.generateProgram(generator, stream);
		stream.print(HtmlGrammar.MNEMONIC_HEADER_END);
	}	
	
	protected boolean isFocusable() {		
		return true;
	}
}
