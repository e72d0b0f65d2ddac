package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

/**
  * Header element implementation for the VM generator. 
  */
public class VmHeaderElement extends VmElement
{
	/** Constructor.
	  * @param inDocument container for this element.
	  * @param parent the parent of the element. */
	public VmHeaderElement(Document inDocument, IElement parent)
	{
		super(inDocument, 7, parent);
	}

	/** Copy constructor.
	  * @param copy the object to copy. The contents of this element will be
	  * copied to this object. */
	public VmHeaderElement(VmHeaderElement copy)
	{
		super(copy);
	}

	/** Generates the VM program for this element.
	  * @param generator the generator to use to produce the code for children.
	  * @param out the stream to output the code to. */
	public void generateProgram(IGenerator generator, PrintStream out)
	{
		// The children are wrapped in HeaderBegin/HeaderEnd, with a blank line in front so the
		// header block stands apart.
		out.println();
		out.println("HeaderBegin");
		super.generateProgram(generator, out);
		out.println("HeaderEnd");

	}

}
