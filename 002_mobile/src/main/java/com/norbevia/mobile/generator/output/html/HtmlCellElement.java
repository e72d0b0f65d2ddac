/*
 * Represents one table cell with its row, column and title flag. It renders the cell as an opening
 * td carrying any span and drill up/down attributes, followed by its children's output. When
 * styling a non-layout table, generateStyles first tags the cell with CSS classes for its
 * frozen-pane region and for every row and column it covers, then runs the base styles. Row and
 * column must be set before those classes are derived.
 */
package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.vm.VMPoint;

import java.io.PrintStream;

/**
 * Class HtmlCellElement
 */
public class HtmlCellElement extends HtmlElement
{
    private boolean m_isTitle;
    private int m_row;
    private int m_column;

    public HtmlCellElement(Document page, IElement parent)
    {
        super(page, 2, parent);
    }

    public HtmlCellElement(Document page, IElement parent, boolean isTitle)
    {
        super(page, 2, parent);
        setIsTitle(isTitle);
    }

    public HtmlCellElement(Document page)
    {
        super(page, 2);
    }

    public HtmlCellElement(HtmlCellElement other)
    {
        super(other);
        m_isTitle = other.m_isTitle;
        m_row = other.m_row;
        m_column = other.m_column;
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
    
    public void generateProgram(IGenerator generator, PrintStream out)
    {
        // A null span counts as 1, and only spans other than 1 produce attributes: colspan 3 with
        // no rowspan gives colspan="3", while colspan 1 gives nothing.
        int colspan = 1;
        int rowspan = 1;
        
        if (getColspan() != null) {
            colspan = getColspan().intValue();
        }
        if (getRowspan() != null) {
            rowspan = getRowspan().intValue();
        }
        
        String spanText = "";
        if (colspan != 1) {
            spanText += " colspan=\"" + Integer.toString(colspan) + "\"";
        }
        if (rowspan != 1) {
            spanText += " rowspan=\"" + Integer.toString(rowspan) + "\"";
        }

        // Prepare the drill up down info so we can add it on after a check
        String drillUpDown = generateDrillUpDownAttribute(drillUpDownCtx);
        // When the cell itself has no drill up/down, the first child whose context yields a
        // non-empty attribute supplies it. Later children are ignored, and if no child has one the
        // attribute stays empty.
        if (drillUpDown.length() == 0) {
            // If the cell doesn't have drill up/down on it but an item in it 
            //  does.
            IElement[] children = getChildren();
            for (int i=0; i<children.length; i++) {
                drillUpDown = generateDrillUpDownAttribute(children[i].getDrillUpDownContext());
                if (drillUpDown.length() != 0) {
                    break;
                }
            }
        }
        
        // Fully open the cell
        out.print(generateTagOpen("<td", 
                                  drillUpDown 
                                  + spanText 
                                  + ">"));

        IElement[] children = getChildren();
        super.generateProgram(children, generator, out);
    }

    public void generateStyles(boolean isLayout, VMPoint tableFreeze, IGenerator generator, PrintStream out)
    {
        // For layout tables no table-part or row/column classes are added and only the base styles
        // run; tableFreeze is read only in the other branch.
        if (isLayout != true) {
            setTablePartClass(tableFreeze);
            processStyles();
        }
        
        super.generateStyles(generator, out);
    }    

    public void setTablePartClass(VMPoint tableFreeze) {
        // tableFreeze.x acts as the count of frozen columns and y as the count of frozen rows.
        // With freeze (2,1), row 0 column 1 gets "topleft", row 0 column 3 gets "top", row 2
        // column 0 gets "left", and row 2 column 3 gets nothing.
        if ((m_row<tableFreeze.y) && 
            (m_column<tableFreeze.x)){
            addCssClass("topleft");
        } else if (m_row<tableFreeze.y){
            addCssClass("top");
        } else if (m_column<tableFreeze.x){
            addCssClass("left");
        }
    }
    
    
    public void processStyles() {
        // Add a class for every column and row the cell spans
        if (getColspan() == null){
            addCssClass("c" + getColumn());
        }else{
            // A cell at column 2 with colspan 3 gets c2, c3 and c4, and rows work the same way
            // with r; a span of 0 adds no class for that axis.
            for (int k = getColumn(); k<getColumn()+ getColspan().intValue(); k++){
                addCssClass("c" + k);
            }
        }
            
        if (getRowspan() == null){
            addCssClass("r" + getRow());
        }else{
            for (int k = getRow(); k<getRow()+ getRowspan().intValue(); k++){
                addCssClass("r" + k);
            }
        }       	
	}
    
    public void debugDumpObject(PrintStream out)
    {
        if (m_isTitle)
            out.println("cell: " + m_children.size() + " title part(s) ");
        else
            out.println("cell: " + m_children.size() + " part(s) ");
    }    
}
