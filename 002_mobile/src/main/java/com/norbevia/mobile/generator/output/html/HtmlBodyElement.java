/*
 * Renders the body container as a div with class "body" wrapped around whatever the base
 * HtmlElement generates for it.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

/**
 * Class HtmlBodyElement
 */
public class HtmlBodyElement extends HtmlElement
{
    public HtmlBodyElement(Document page, IElement parent)
    {
        super(page, 1, parent);
        addCssClass("body");
    }

    public HtmlBodyElement(HtmlBodyElement other)
    {
        super(other);
    }

    public void generateProgram(IGenerator generator, PrintStream out)
    {
        // Unlike the block element, this writes no styles of its own before opening the div.
        out.print(generateTagOpen("<div", ">"));
        super.generateProgram(generator, out);
        out.print("</div>");
    }
}
