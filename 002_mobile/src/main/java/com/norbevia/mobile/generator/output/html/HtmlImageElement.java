/*
 * Renders an image: first its styles, then an optional drill-through span opening, the img tag and
 * the span closing. Width and height come from generateImageInfo and are written only when both
 * are known. Without a URL, nothing at all is written.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

public class HtmlImageElement extends com.norbevia.mobile.generator.output.html.HtmlElement
{
	//--------
	// Constructor
	//--------
	public HtmlImageElement(Document refDocument, IElement parent)
	{
		super(refDocument, 6, parent);
	}

	/**
	 * copy constructor
	 */
	public HtmlImageElement( HtmlImageElement original )
	{
		super( original );
		m_url = original.m_url;
	}

	// --------
	// methods inherited from HtmlElement
	// --------
 
	public void setUrl( String s )
	{
		m_url = s;
	}

	//--------
	// methods overridden from Element
	//--------

	public void generateProgram(IGenerator generator, PrintStream stream)
	{
		// Without a URL not even the styles are written.
		if (m_url == null)
			return;

		generateStyles(generator, stream);

		String drillCtx = null;
		// A failed drill context is treated the same as having none. The span is then neither
		// opened nor closed, so the output stays balanced.
		try
		{
			drillCtx = generateDrillThroughSpanOpen();
		}
		catch (CMException e)
		{
			//nothing to do here;
		}
		if (drillCtx != null)
		{
			stream.print(drillCtx);
		}

		
		// Entry 0 is used as src. Entries 1 and 2 are width and height, with "-1" or null marking
		// an unknown size.
		String[] imageInfo = generateImageInfo(generator, m_url);
		
		// Both dimensions must be present and known. {"a.png","40","20"} gives width 40 and height
		// 20, while {"a.png","-1","20"} gives src and alt only.
		if (imageInfo.length > 2 && imageInfo[1] != null && !imageInfo[1].equals("-1") && imageInfo[2] != null && !imageInfo[2].equals("-1"))
		{
			// The whole attribute string, ending in the self-closing " />", is passed to
			// generateTagOpen as the rest of the tag.
			stream.print(generateTagOpen(HtmlGrammar.MNEMONIC_IMAGE_BEGIN, " src=\"" + imageInfo[0] + "\"" + " width=\"" + imageInfo[1] + "\" height=\"" + imageInfo[2] + "\" " + "alt=\"image\" "	+ HtmlGrammar.HTML_SINGLE_TAG_END));
		} 
		else
		{
			stream.print(generateTagOpen(HtmlGrammar.MNEMONIC_IMAGE_BEGIN," src=\"" + imageInfo[0] + "\"" + " " + "alt=\"image\" " + HtmlGrammar.HTML_SINGLE_TAG_END));
		}

		if (drillCtx != null)
		{
			stream.print(HtmlGrammar.MNEMONIC_DRILL_CONTEXT_END);
		}
		
	}

	/**
	 * debug dump method override
	 */
	public void debugDumpObject( PrintStream stream )
	{
		stream.println("image: url=" + m_url);
	}

	//--------
	// Instance variables
	//--------
	private String m_url;
	 

	//--------
	// Additional Methods
	//--------

	protected boolean isFocusable() {		
		return true;
	}
}
