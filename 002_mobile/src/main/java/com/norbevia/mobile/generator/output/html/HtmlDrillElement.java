/*
 * Holds the drill target info for an element; its generateProgram writes nothing, whether or not
 * the info is set.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

/**
 * Class HtmlDrillElement
 */
public class HtmlDrillElement extends HtmlElement
{
    private DrillTargetInfo m_drillInfo;

    /**
     * This constructor leaves the drill info at its default null until addDrillInfo is called.
     */
    public HtmlDrillElement(Document page, IElement parent)
    {
        super(page, 13, parent);
    }    

    public HtmlDrillElement(Document page)
    {
        super(page, 13);
        m_drillInfo = null;
    }

    /**
     * A second call replaces the earlier info rather than adding to it.
     */
    public void addDrillInfo(DrillTargetInfo drillInfo)
    {
        m_drillInfo = drillInfo;
    }

    public HtmlDrillElement(HtmlDrillElement other)
    {
        super(other);
        m_drillInfo = other.m_drillInfo;
    }

    public void generateProgram(IGenerator generator, PrintStream out)
    {
        if (m_drillInfo == null) {
            return;
        }
    }
}
