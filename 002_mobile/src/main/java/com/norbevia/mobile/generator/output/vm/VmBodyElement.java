/*
 * Brackets the inherited program output of a body between BodyBegin and BodyEnd lines, with a
 * blank line in front.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

public class VmBodyElement extends VmElement
{
    public VmBodyElement(Document document, IElement parent)
    {
        super(document, 7, parent);
    }

    public VmBodyElement(VmBodyElement elm)
    {
        super(elm);
    }

    public void generateProgram(IGenerator generator, PrintStream out)
    {
        // The empty line separates the body section from whatever the stream already holds.
        out.println();
        out.println("BodyBegin");

        super.generateProgram(generator, out);

        out.println("BodyEnd");
    }
    
}
