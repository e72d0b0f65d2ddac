/*
 * Wraps a block's children between BlockBegin and BlockEnd lines of the VM program. The block's
 * style calls are written before the BlockBegin marker. The debug dump prints only the child
 * count.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

public class VmBlockElement extends VmElement
{
    public VmBlockElement(Document document, IElement parent)
    {
        // Type 15 is the code VmElementFactory uses to build this class.
        super(document, 15, parent);
    }

    public VmBlockElement(VmBlockElement elm)
    {
        super(elm);
    }

    public void generateProgram(IGenerator generator, PrintStream out)
    {
        generateStyles(generator, out);

        out.println("\tBlockBegin");

        IElement[] children = getChildren();
        // Children are written in list order through the shared VmElement helper.
        super.generateProgram(children, generator, out);

        out.println("\tBlockEnd");
    }

    public void debugDumpObject(PrintStream out)
    {
        out.println("block " + m_children.size() + " children");
    }
}
