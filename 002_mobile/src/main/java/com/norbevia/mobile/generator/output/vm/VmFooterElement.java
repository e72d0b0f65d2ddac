/*
 * Brackets the inherited program output of a footer between FooterBegin and FooterEnd lines, with
 * a blank line in front.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

public class VmFooterElement extends VmElement
{
    public VmFooterElement(Document elementDocument, IElement parent)
    {
        super(elementDocument, 7, parent);
    }

    public VmFooterElement(VmFooterElement elm)
    {
        super(elm);
    }

    public void generateProgram(IGenerator generator, PrintStream out)
    {
        // The blank line separates the footer section from earlier output in the stream.
        out.println();
        out.println("FooterBegin");

        super.generateProgram(generator, out);

        out.println("FooterEnd");
    }

}
