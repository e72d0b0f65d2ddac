/*
 * Holds one drill-through target and writes it as a DrillTargetInfoBegin/DrillTargetInfoEnd
 * section. The section holds the widget ID, the quoted path and label, one line per parameter name
 * and type, and one line per search path object. With no target set, it writes nothing. A copy
 * refers to the same target object, because only the reference is copied.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.drill.DrillTargetParam;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;

import java.io.PrintStream;

public class VmDrillElement extends VmElement
{
    private DrillTargetInfo m_drillInfo = null;

    public VmDrillElement(Document document, IElement parent)
    {
        super(document, 13, parent);
    }

    public VmDrillElement(Document document)
    {
        super(document, 13);
    }

    /**
     * Replaces any earlier target, so only the last target passed in is emitted.
     */
    public void addDrillInfo(DrillTargetInfo drillInfo)
    {
        m_drillInfo = drillInfo;
    }

    public VmDrillElement(VmDrillElement elm)
    {
        super(elm);
        m_drillInfo = elm.m_drillInfo;
    }

    public void generateProgram(IGenerator generator, PrintStream out)
    {
        if (m_drillInfo == null)
        {
            return;
        }
        
        // The leading newline puts a blank line before the section.
        out.println("\nDrillTargetInfoBegin");
        out.println("\tDrillWidget " + m_drillInfo.getWidgetID());
        out.println("\tDrillCMPath " + CMStringHelper.quoteStringLiteral(m_drillInfo.getCMPath()));
        out.println("\tDrillLabel " + CMStringHelper.quoteStringLiteral(m_drillInfo.getLabel()));

        for (int i = 0; i < m_drillInfo.getParams().size(); i++)
        {
            // Each parameter must be a DrillTargetParam; any other entry throws
            // ClassCastException. The name and type are written as quoted literals on one line.
            DrillTargetParam nameType = (DrillTargetParam) m_drillInfo.getParams().elementAt(i);
            String name = CMStringHelper.quoteStringLiteral(nameType.getName());
            String type = CMStringHelper.quoteStringLiteral(nameType.getType());
            out.println("\tDrillParamNameType " + name + " " + type);
        }

        for (int i = 0; i < m_drillInfo.getSearchPathObjects().size(); i++)
        {
            // Each search path object must be a String, and it is quoted like the other literals
            // before it is written.
            String searchPath = (String) m_drillInfo.getSearchPathObjects().elementAt(i);
            searchPath = CMStringHelper.quoteStringLiteral(searchPath);
            out.println("\tDrillSearchObject " + searchPath);
        }
        out.println("DrillTargetInfoEnd");
    }
    
}
