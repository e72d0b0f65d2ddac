package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

/**
  * Image implementation for the VM generator.
  */
public class VmImageElement extends VmElement
{
	/** URL of the image to display. */
	private String m_url;
	
	/** Constructor. 
	  * @param inDocument the document this element is part of.
	  * @param parent the parent of the element. */
	public VmImageElement(Document inDocument, IElement parent)
	{
		super(inDocument, 6, parent);
	}

	/** Copy constructor.
	  * @param copy the object to copy. The contents of this element will be
	  * copied to this object. */
	public VmImageElement(VmImageElement copy)
	{
		super(copy);
		this.m_url = copy.m_url;
	}

	/** Generates the VM program for this element.
	  * @param generator the generator to use to produce the code for children.
	  * @param out the stream to output the code to. */
	public void generateProgram(IGenerator generator, PrintStream out)
	{
		// Drill output is written even when there is no URL, and no child elements are generated.
		generateDrillThrough(generator, out);
		generateDrillUpDown(generator, out);

		if (m_url != null)
		{
			// Spaces in the handled URL become %20, for example "a b.png" becomes "a%20b.png". The
			// URL is written without quotes, so it must hold no raw spaces.
			out.println("	Image " +
				(handleUrl(m_url).replaceAll(" ", "%20")));
		}
	}
	
	/** Sets the URL of the image to display.
	  * @param url the URL of the image to display. */
	public void setUrl(String url)
	{
		m_url = url;
	}
	
	/** Debug thingy. */
	public void debugDumpObject(PrintStream out)
	{
		out.println("image: url=" + m_url);
	}
}
