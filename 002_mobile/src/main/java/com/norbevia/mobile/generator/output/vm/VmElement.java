/*
 * Base class of the VM output elements. It lists children, dumps element trees for debugging, and
 * writes the shared parts of a VM program: style subroutine calls, drill up/down lines and
 * drill-through contexts. Style output depends on the generator's pass: pass 0 only marks each
 * mapped style name as used, pass 1 writes a Call line for each style that is found and not
 * deleted, and other passes write nothing for named styles. Subclasses call these helpers from
 * their own generateProgram. The data setters here ignore their input, so subclasses override the
 * ones they use.
 */
package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.drill.DrillContext;
import com.norbevia.mobile.drill.DrillContextParam;
import com.norbevia.mobile.drill.DrillTargetInfo;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.Element;
import com.norbevia.mobile.generator.IDrillUpDownContext;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.generator.IStyle;
import com.norbevia.mobile.vm.VM;

import java.io.PrintStream;
import java.util.Vector;

public class VmElement extends Element implements IElement
{
    private static Class CLASS = VmElement.class;

    public VmElement(Document document, int elementType)
    {
        super(document, elementType);
    }

    public VmElement(Document document, int elementType, IElement parent)
    {
        super(document, elementType);
        // Only this constructor sets the parent in this class; the two-argument one leaves
        // m_parent as the superclass constructor leaves it.
        m_parent = parent;
    }

    public VmElement(VmElement elm)
    {
        super(elm);
    }

    /**
     * Ignores the value; an element that needs text must override this.
     */
    public void setValue(String data)
    {
    }

    /**
     * Ignored here. VmChartElement overrides this setter and the two size setters to store the
     * values.
     */
    public void setUrl(String url)
    {
    }

    public void setWidth(int width)
    {
    }

    public void setHeight(int height)
    {
    }

    public IElement[] getChildren()
    {
        // Every child must be a VmElement, because storing any other type into the VmElement array
        // throws ArrayStoreException. The result is a new array in child order.
        return (IElement[]) m_children.toArray(new VmElement[0]);
    }

    public Vector getAreas()
    {
        // Always null at this level, so callers must handle a null result.
        return null;
    }

    public void addDrillInfo(DrillTargetInfo drillInfo)
    {
    }

    /**
     * Each line is prefixed with one dot per level. A grandchild of a root dumped at depth 0
     * prints after two dots. Every child is cast to VmElement, so a child of another type throws
     * ClassCastException.
     */
    public void debugDumpTree(int depth, PrintStream out)
    {
        int i;
        for (i = 0; i < depth; i++)
            out.print(".");

        debugDumpObject(out);
        for (i = 0; i < m_children.size(); i++)
        {
            VmElement child = (VmElement) m_children.elementAt(i);
            child.debugDumpTree(depth + 1, out);
        }
    }

    /**
     * Codes outside 1 to 12 print as unknown followed by the code; for example, 15 prints
     * unknown-15. VmBlockElement, VmCellElement and VmChartElement override this method. The ID,
     * name and type are appended only when they are non-null, and a newline ends the line.
     */
    public void debugDumpObject(PrintStream out)
    {
        switch (m_elementType)
        {
        case 1:
            out.print("body");
            break;
        case 2:
            out.print("cell");
            break;
        case 3:
            out.print("chart");
            break;
        case 4:
            out.print("footer");
            break;
        case 5:
            out.print("header");
            break;
        case 6:
            out.print("image");
            break;
        case 7:
            out.print("page");
            break;
        case 8:
            out.print("prompt");
            break;
        case 9:
            out.print("row");
            break;
        case 10:
            out.print("table");
            break;
        case 11:
            out.print("textFrame");
            break;
        case 12:
            out.print("map");
            break;
        default:
            out.print("unknown-" + m_elementType);
            break;
        }

        if (getID() != null)
            out.print(" id=" + getID());
        if (m_name != null)
            out.print(" name=" + m_name);
        if (m_type != null)
            out.print(" type=" + m_type);

        out.println();
    }

    /**
     * A linear filter over the direct children by element type. No match returns a new empty
     * array; otherwise the matches keep their original order.
     */
    protected IElement[] getChildrenOfElementType(int element)
    {
        Vector results = new Vector();
        for (int i = 0; i < m_children.size(); i++)
        {
            VmElement child = (VmElement) m_children.elementAt(i);
            if (child.getElementType() == element)
            {
                results.addElement(child);
            }
        }
        if (results.size() == 0)
        {
            return new VmElement[0];
        }
        return (IElement[]) results.toArray(new VmElement[0]);
    }

    protected void generateProgram(IElement[] elements, IGenerator generator,
        PrintStream out)
    {
        // Elements are generated in array order, so the program text follows the order of the
        // children.
        for (int i = 0; i < elements.length; i++)
        {
            elements[i].generateProgram(generator, out);
        }
    }

    protected void generateDrillThrough(IGenerator generator, PrintStream out)
    {
        // Passes the drillContexts field inherited from the superclass.
        generateDrillThrough(out, drillContexts);
    }

    protected void generateDrillUpDown(IGenerator generator, PrintStream out)
    {
        // Passes the drillUpDownCtx field inherited from the superclass.
        generateDrillUpDown(out, drillUpDownCtx);
    }

    protected void generateDrillUpDown(PrintStream out, IDrillUpDownContext updnCtx)
    {
        // Avoid handling null contexts and contexts which don't enable drill actions
        if (updnCtx == null)
            return;
        if (!updnCtx.getCanDrillDown() && !updnCtx.getCanDrillUp())
            return;

        // Both styles can be written; the up style always comes before the down style.
        if (updnCtx.getCanDrillUp())
            out.println("\tSetStyle DRILLUP");
        if (updnCtx.getCanDrillDown())
            out.println("\tSetStyle DRILLDOWN");

        out.println("\tDrillUpDownContext " + CMStringHelper.quoteStringLiteral(updnCtx.getDrillUpDownContext()));
        // A widget of -1 omits the DrillWidget line; for example, widget 4 writes DrillWidget 4
        // after the quoted context.
        if (updnCtx.getDrillUpDownWidget() != -1)
            out.println("\tDrillWidget " + updnCtx.getDrillUpDownWidget());
    }

    protected void generateDrillThrough(PrintStream out, Vector drillContexts)
    {
        // Two checks from the superclass come before any output: validateDrillthrough must accept
        // the contexts, and validDrillTargets must not be zero.
        if (!validateDrillthrough(drillContexts))
        {
            return;
        }

        if (validDrillTargets() == 0)
        {
            return;
        }

        out.println("\tSetStyle DRILLTHROUGH");

        // Each context becomes a DrillContextBegin/DrillContextEnd section holding its index, its
        // widget and one quoted name/value line per parameter.
        for (int count = 0; count < drillContexts.size(); count++)
        {
            DrillContext drillContext = (DrillContext) drillContexts
            .elementAt(count);
            out.println("\tDrillContextBegin");
            out.println("\tDrillIndex " + drillContext.getDrillIndex());
            out.println("\tDrillWidget " + drillContext.getWidgetID());
            for (int i = 0; i < drillContext.getParameters().size(); i++)
            {
                DrillContextParam currentParam = (DrillContextParam) drillContext
                .getParameters().elementAt(i);
                String name = CMStringHelper.quoteStringLiteral(currentParam.getName());
                String value = CMStringHelper.quoteStringLiteral(currentParam.getValue());
                out.println("\tDrillParameter " + name + " " + value);
                // The Mun line follows a parameter only when the Mun is non-null and non-empty, so
                // an empty string writes nothing.
                if (currentParam.getMun() != null
                    && currentParam.getMun().length() != 0)
                {
                	String mun = CMStringHelper.quoteStringLiteral(currentParam.getMun());
                    out.println("\tDrillParameterMun " + mun);
                }
            }
            out.println("\tDrillContextEnd");
        }
    }

    public void generateStyles(IGenerator generator, PrintStream out)
    {
        for (int i = 0; i < styles.size(); i++)
        {
            // Names are mapped through the document first, so both passes work with the mapped
            // name rather than the raw style entry.
            String styleName = document.getMappedStyleName((String) styles.elementAt(i));
            switch (generator.getPass()) {
                case 0:
                    generator.markStyleAsUsed(styleName);
                    break;
                case 1:
                    // A style found under the name must be a VmStyle; another IStyle type throws
                    // ClassCastException here.
                    IStyle style = (VmStyle) document.findNamedStyle(styleName, false);
                    if (style == null)
                    {
                        VM.log(CLASS, 0, "ignoring unknown style: "
                            + styleName);
                    }
                    else if (style.isDeleted())
                    {
                        VM.log(CLASS, 0,
                            "removing unnecessary style: " + styleName);
                    }
                    else
                    {
                        // The document's current page index is passed, so the subroutine name is
                        // chosen for the page being generated.
                        int pageIndex = document.getPageIndex();
                        out.println("\tCall " + style.getSubroutineName(pageIndex));
                    }
                    break;
                default:
                    break;
            }
        }

        if (unnamedStyle != null)
        {
        	// The unnamed style writes its own program with index -1 on every pass, unlike named
        	// styles, which are written only on pass 1.
        	unnamedStyle.generateProgram(-1, out);
        }
    }

    public void removeChild(VmElement child)
    {
        // Removes only the first occurrence, matched by equals. A child that is not in the list
        // leaves the list unchanged.
        m_children.removeElement(child);
    }

    /**
     * Later settings win. Each found, non-deleted style with display 1 turns the border on,
     * display 2 turns it off, and other values leave it as it was. The unnamed style is checked
     * last and overrides the named ones. For example, styles a=1 then b=2 give false, and an
     * unnamed style of 1 then makes it true.
     */
    public boolean showsBorder(int border)
    {
        boolean showsBorder = false;
        for (int i = 0; i < styles.size(); i++)
        {
            String styleName = (String) styles.elementAt(i);
            VmStyle style = (VmStyle) document.findNamedStyle(styleName, false);
            if (style != null && !style.isDeleted())
            {
                if (style.getBorderDisplay(border) == 2)
                {
                    showsBorder = false;
                }
                if (style.getBorderDisplay(border) == 1)
                {
                    showsBorder = true;
                }
            }
        }

        if (unnamedStyle != null)
        {
            if (unnamedStyle.getBorderDisplay(border) == 2)
            {
                showsBorder = false;
            }
            if (unnamedStyle.getBorderDisplay(border) == 1)
            {
                showsBorder = true;
            }
        }
        return showsBorder;
    }

    /**
     * Ignored here; VmCellElement overrides it to record the flag.
     */
    public void setIsTitle(boolean isTitle)
    {
    }

}
