/*
 * A table cell in the VM program that carries a title flag and a row and column position, all set
 * by callers. Its program output writes any drill up/down styles and context before the inherited
 * element output. Its debug dump reports the number of parts, labelled as title parts when the
 * flag is set.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

public class VmCellElement extends VmElement
{
    private boolean m_isTitle;

    /**
     * Row and column are only stored and returned here; generateProgram does not read them.
     */
    private int m_row;

    private int m_column;

    public VmCellElement(Document document, IElement parent)
    {
        super(document, 2, parent);
    }

    public VmCellElement(Document document, IElement parent, boolean isTitle)
    {
        super(document, 2, parent);
        // The other constructors leave the flag at false, the Java default for a boolean field.
        setIsTitle(isTitle);
    }

    public VmCellElement(Document document)
    {
        super(document, 2);
    }

    public VmCellElement(VmCellElement elm)
    {
        super(elm);
    }

    public boolean isTitle()
    {
        return m_isTitle;
    }

    public void setIsTitle(boolean isTitle)
    {
        m_isTitle = isTitle;
    }

    public int getRow()
    {
        return m_row;
    }

    public void setRow(int row)
    {
        m_row = row;
    }

    public int getColumn()
    {
        return m_column;
    }

    public void setColumn(int column)
    {
        m_column = column;
    }

    public void debugDumpObject(PrintStream out)
    {
        if (m_isTitle)
        {
            out.println("cell: " + m_children.size() + " title part(s) ");
        }
        else
        {
            out.println("cell: " + m_children.size() + " part(s) ");
        }
    }
    
    public void generateProgram(IGenerator generator, PrintStream out)
    {
        // Drill up/down lines come first, so the drill styles and context precede the cell's
        // content. With no context, or with neither direction enabled, this writes nothing.
        generateDrillUpDown(generator, out);        
    	super.generateProgram(generator, out);    
    }
}
