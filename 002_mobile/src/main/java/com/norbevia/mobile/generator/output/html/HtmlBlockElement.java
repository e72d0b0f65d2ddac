/*
 * Renders a block container as a div with class "block" around the generated output of its
 * children.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

/**
 * Class HtmlBlockElement
 */
public class HtmlBlockElement extends HtmlElement
{    
    /**
     * The class is added at construction, so it is in place before any style or tag output is
     * produced.
     */
    public HtmlBlockElement(Document page, IElement parent)
    {
        super(page, 15, parent);
        addCssClass("block");
    }    
    
    public HtmlBlockElement(HtmlBlockElement other)
    {
        super(other);
    }
    
    public void generateProgram(IGenerator generator, PrintStream out)
    {
        // Styles are written before the opening div, so they come ahead of the element's markup in
        // the output stream.
        generateStyles(generator, out);

        out.print(generateTagOpen("<div", ">"));
        
        IElement[] children = getChildren();
        
        super.generateProgram(children, generator, out);
        
        out.print("</div>");
    }

    public void debugDumpObject(PrintStream out)
    {
        out.println("block " + m_children.size() + " children");
    }    
}
