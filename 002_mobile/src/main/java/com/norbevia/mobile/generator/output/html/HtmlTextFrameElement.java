/*
 * Writes a text frame's value as HTML. Styles are written first; then, only when a value is set,
 * the text goes in a span, optionally wrapped by a drill-through opener. setValue supplies the
 * text that generateProgram later prints.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.xml.XMLHelper;

import java.io.PrintStream;

public class HtmlTextFrameElement extends HtmlElement
{
    private String m_value;
    
    public HtmlTextFrameElement(Document page, IElement parent)
    {
        // 11 is the text frame element type
        super(page, 11, parent);
    }
    
    public HtmlTextFrameElement(HtmlTextFrameElement that)
    {
        super(that);
        
        m_value = that.m_value;
    }
    
    public void generateProgram(IGenerator outputGenerator, PrintStream outputStream)
    {
        // Styles are written even when m_value is null, in which case nothing else is printed.
        generateStyles(outputGenerator, outputStream);

        if (m_value != null)
        {
            String drillHref;
            try
            {
                drillHref = generateDrillThroughSpanOpen();
            }
            catch (CMException e)
            {
                // A failure to build the drill-through opener is not passed on; the text is then
                // printed without the wrapper.
                drillHref = null;
            }
            
            if (drillHref != null)
                outputStream.print(drillHref);

            outputStream.print(generateTagOpen("<span", ">"));
            outputStream.print(prepTextValue(m_value));
            outputStream.print("</span>");

            // Closes the drill-through wrapper, so it is printed only when an opener was printed
            // above.
            if (drillHref != null)
                outputStream.print("</span>");
        }
    }
    
    public void debugDumpObject(PrintStream outputStream)
    {
        outputStream.println("textFrame '" + m_value + "'");
    }
    
    public void setValue(String value)
    {
        m_value = value;
    }
    
    public String getValue()
    {
        return m_value;
    }
    
    /**
     * Encoding runs before the newline replacement, so the inserted <br /> tags are not escaped
     * themselves; null gives an empty string.
     */
    private String prepTextValue(String value)
    {
        return (value == null) ? "" : CMStringHelper.replaceAll(XMLHelper.encodeXml(value), "\n", "<br />", true);
    }
}
