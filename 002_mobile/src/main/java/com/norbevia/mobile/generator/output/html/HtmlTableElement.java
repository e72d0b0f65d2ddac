package com.norbevia.mobile.generator.output.html;

import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Renders a table element: normalises its rows into a rectangular grid once, then prints the table
 * with per-cell styles and the header freeze point.
 */
public class HtmlTableElement extends HtmlElement 
{
    private static Class CLASS = HtmlTableElement.class;
    
    private boolean m_isLayout;
    private boolean m_isProcessed;
    private boolean m_isProcessedStyles;
    private VMPoint m_tableFreeze;
    private HtmlRowElement[] m_rowList;
    
    public HtmlTableElement(Document page, IElement parent)
    {
        // 10 is the table element type
        super(page, 10, parent);
        
        m_isLayout = false;
        m_isProcessed = false;
        m_isProcessedStyles = false;
        
        m_cssClasses = null;
    }

    public HtmlTableElement(HtmlTableElement that)
    {
        super(that);
        
        m_isLayout = that.m_isLayout;
        m_isProcessed = that.m_isProcessed;
        m_isProcessedStyles = that.m_isProcessedStyles;
        
        m_cssClasses = that.m_cssClasses;
    }
    
    boolean isLayout()
    {
        return m_isLayout;
    }
    
    HtmlRowElement[] getRows()
    {
        HtmlRowElement[] rows;
        
        try
        {
            // Throws ArrayStoreException as soon as any child is not an HtmlRowElement, which
            // sends control to the clean-up branch below.
            rows = (HtmlRowElement[]) m_children.toArray(new HtmlRowElement[0]);
        }
        catch (ArrayStoreException e)
        {
            // Something in the table is not a row, so drop the non-row children
            HtmlElement crowObj = null;
            
            // Children whose type is not 9 are removed from m_children itself, so the table loses
            // them for good, not only in the returned array.
            for (int i=0; i<m_children.size();i++)
            {
                crowObj = (HtmlElement)m_children.get(i);
                // 9 is the row element type
                if (crowObj.getElementType() != 9)
                {
                    m_children.removeElementAt(i);
                    i--; // step back so the element shifted into this slot is checked next
                }
            }
            
            // try Again
            try
            {
                rows = (HtmlRowElement[]) m_children.toArray(new HtmlRowElement[0]);
            }
            catch (Exception e2)
            {
                // Logs the first exception, not e2. The result is null, and callers must treat
                // null as a table with no rows.
                VM.log(CLASS, 2, "Encountered table without row contents", e);
                rows = null;
            }
        }
        
        return rows;
    }
    
    void emptyRows()
    {
        // HACK LIST HACK
        // manually set element contents to null before clearing the list
        // so garbage collection will have an easier time
        
        for (int i=0 ; i<m_children.size() ; i++)
            m_children.set(i, null);    
        // Clearing leaves the table with no children; processTable refills it with the rebuilt
        // rows straight afterwards.
        m_children.clear();
    }
    
    /**
     * Entry point for rendering. The freeze starts at (-1, -1), which is passed on to cells
     * whenever no rows exist or the table is a layout table.
     */
    public void generateProgram(IGenerator outputGenerator, PrintStream outputStream)
    {
        // Find the requested freeze and cache it
        m_tableFreeze = new VMPoint(-1, -1);
        // Falls back from the name to the ID, then to the empty string, so sTableName is never
        // null.
        String sTableName = getName();
        
        if ((sTableName == null) || (sTableName.length() == 0))
            sTableName = getID();
        
        if ((sTableName == null) || (sTableName.length() == 0))
            sTableName = "";
        
        // Open tags and render styles
        generateStyles(outputGenerator, outputStream);
        
        // Always null here, so the open tag always carries blobid="0".
        String tableBlobUrl = null;
        m_rowList = getRows();
        
        if (m_rowList != null)
        {
            // The grid rebuild runs only once per instance. A second call reuses the already
            // normalised children, because m_isProcessed is set at the end.
            if (m_isProcessed == false)
                m_rowList = processTable(m_rowList);
            
            // Layout tables skip the freeze search and keep (-1, -1).
            if (m_isLayout == false)
                m_tableFreeze = findTableFreeze(m_rowList);
        }
        
        generateElement(tableBlobUrl, outputGenerator, outputStream);
        m_isProcessed = true;
        
    }
    
    public void generateElement(final String BLOB_HREF, IGenerator outputGenerator, PrintStream outputStream)
    {
        // With a null BLOB_HREF the tag becomes <table blobid="0">. A non-null value is inserted
        // as given, without escaping.
        outputStream.print(generateTagOpen("<table", ((BLOB_HREF != null) ? new StringBuffer(" blobid=\"").append(BLOB_HREF).append("\"").toString() : " blobid=\"0\"") + ">"));
        
        if (m_rowList != null)
        {
            for (int i=0; i<m_rowList.length; i++)
            {
                HtmlRowElement row = m_rowList[i];
                if (row != null)
                {
                    // Apply style
                    row.generateStyles(outputGenerator, outputStream);

                    // Generate tag
                    outputStream.print("<tr>");

                    // Create cells
                    HtmlCellElement[] cells = row.getCells();
                    HtmlCellElement cell;
                    HtmlCellElement prevCell = null;

                    // getCells is assumed to return non-null. A null cells array here would throw.
                    for (int j = 0; j < cells.length; j++)
                    {
                        cell = cells[j];
                        if (cell != null)
                        {
                            // right border (1) of the previous cell against left border (3) of this one
                            if (prevCell != null)
                                forceCommonBorder(prevCell, 1, cell, 3);

                            cell.generateStyles(m_isLayout, m_tableFreeze, outputGenerator, outputStream);
                            cell.generateProgram(outputGenerator, outputStream);
                            prevCell = cell;

                            outputStream.print("</td>");
                        }
                    }

                    outputStream.print("</tr>");
                }
            }
        }
        
        
        outputStream.print("</table>");
        
        // m_isProcessedStyles is only ever set here. It becomes true on the first render that
        // follows processing.
        if (m_isProcessed == true && m_isProcessedStyles == false)
        {
            m_isProcessedStyles = true;
        }
    }
    
    /**
     * Every call adds a class, so toggling the value adds both "layout" and "data".
     */
    public void setIsLayout(boolean isLayout)
    {
        this.m_isLayout = isLayout;
        if (isLayout)
            addCssClass("layout");
        else
            addCssClass("data");
    }
    
    public void debugDumpObject(PrintStream outputStream)
    {
        outputStream.println("table "+m_children.size()+" row(s)");
    }
    
    /**
     * Rebuilds the rows into a grid in which spans are recomputed. Example: a first row of one
     * cell with colspan 2 plus a plain cell gives numColumns 3.
     */
    private HtmlRowElement[] processTable(HtmlRowElement[] rowList)
    {
        int numColumns = 0;
        int maxColumns = 0;
        
        // get number of columns in table from the first non-null row
        for (int i=0; i<rowList.length; i++)
        {
            HtmlRowElement row = rowList[i];
            if (row == null)
                continue;
            HtmlCellElement[] cellList = row.getCells();
            
            for (int j=0; j<cellList.length; j++)
            {
                HtmlCellElement thisCell = cellList[j];
                if (thisCell != null)
                    numColumns += (thisCell.getColspan() == null) ? 1 : thisCell.getColspan().intValue();
            }
            // Only the first non-null row sets the starting column count. Wider rows grow
            // columnCells later, in generateChoppedTable.
            break;
        }
        
        Vector columnCells = new Vector(numColumns);
        for (int i=0; i < numColumns; i++)
            columnCells.add(i, new ColumnElement(getDocument(), this));
        
        //2. figure out the col count of the table. then iterate through all
        //   the rows and if we see a rowspan=y then we need to allocate an
        //   entry in the col for the following y rows. So a table is broken up
        //   into m_columns.
            Vector choppedTable = new Vector(rowList.length);
            // Each chopped row lists one cell reference per grid column it occupies. A spanning
            // cell repeats across columns and is carried down rows.
            maxColumns = generateChoppedTable(choppedTable, rowList, columnCells);
            
            // The old children and the passed array are both cleared before the rebuilt rows are
            // added back in order.
            emptyRows();
            for (int i=0; i<rowList.length; i++)
                rowList[i] = null;
            // 4. now regenerate the table. toss the old one and create a new one
            HtmlRowElement[] newRowList = regenerateRowList(choppedTable, maxColumns);
            for (int i=0; i<newRowList.length; i++)
                m_children.add(i, newRowList[i]);
            
            return newRowList;
    }

    /**
     * Expands every cell to its spanned grid slots and returns the widest row width. carryCell[c]
     * holds a cell that still occupies column c in later rows because of its rowspan.
     */
    private int generateChoppedTable(Vector choppedTable, HtmlRowElement[] rowList, Vector columnCells)
    {
        HtmlRowElement bmcRow;
        HtmlCellElement[] bmcList;
        HtmlCellElement bmcCell;
        Vector rowColList;
        Vector carryCell = new Vector(columnCells.size()); //maintains the original cell instances placed in the grid for the span purposes

        int maxCol = 0;

        for (int i=0; i<rowList.length; i++)
        {
            bmcRow = rowList[i];
            if (bmcRow != null)
            {
                boolean hasContent = false;
                // This should work in this instance because the columns have been counted per row.
                // So, there will actually be the number of cells in this row. However, depending on what
                // the cells line up with in the carryCol structure, we will still need to continue processing
                // this row. The carryCol structure provides the arrary of columnCells for each column and so this
                // will need to be the driver for processing the row.
                bmcList = bmcRow.getCells();
                int ctr = 0;
                rowColList = new Vector(bmcList.length);
                // maxCol only grows across rows, so a short row keeps scanning as long as carried
                // cells may still fill its columns.
                maxCol = Math.max(maxCol, bmcList.length);;

                for (int j=0; j<maxCol; j++)
                {
                    boolean newCell = true;
                    HtmlCellElement nextCellElement;
                    // A carried cell from an earlier row takes precedence over this row's own cell
                    // at the same index.
                    if ((ctr < carryCell.size()) &&
                        ((nextCellElement = (HtmlCellElement)carryCell.get(ctr)) != null))
                    {
                        bmcCell = nextCellElement;
                        newCell = false;
                    }
                    else
                    {
                        // Past the end of this row's own cells and with nothing carried, the row
                        // stops.
                        if (j > bmcList.length-1) //we need to continue processing but there is are no more in this row so we need to get out
                            break;
                        newCell = true;
                        bmcCell = bmcList[j];
                    }

                    if (bmcCell != null)
                    {
                        if (bmcCell.getChildren().length > 0)
                            hasContent = true;

                        int carryColspan = 1;
                        if (bmcCell.getColspan() != null)
                            carryColspan = bmcCell.getColspan().intValue();   //HACK: deal with colspan of 0 to 
                        // A colspan of 0 or less skips the loop, so the cell takes no grid slot at
                        // all.
                        for (int k=1; k<=carryColspan; k++)
                        {
                            if (ctr >= columnCells.size())
                                columnCells.add(ctr, new ColumnElement(getDocument(), this));
                            if (ctr >= carryCell.size())
                                carryCell.add(ctr, null);

                            rowColList.add(ctr, bmcCell); //add the cell to the current row. Each row should have the same number of cells in it.
                            if (((ColumnElement)columnCells.get(ctr)) != null)
                            {
                                ((ColumnElement)columnCells.get(ctr)).addChild(bmcCell);
                                ((ColumnElement)columnCells.get(ctr)).setHasContent(bmcCell.getChildren().length > 0);
                            }

                            int carryRowspan = (bmcCell.getRowspan() == null) ? 1 : bmcCell.getRowspan().intValue();   //HACK: deal with rowspan of 0 too!
                            if (newCell == true)
                            {
                                if (k==1) //first cell so set the row and col of the cell only once
                                {
                                    bmcCell.setRow(i);
                                    bmcCell.setColumn(ctr);
                                }
                                // The carry is cleared when rowspan is 1, so a column stops being
                                // occupied once a one-row cell passes through it.
                                if (carryRowspan > 1)
                                    carryCell.setElementAt(bmcCell, ctr); //only carry forward for rowspans > 1
                                else
                                    carryCell.setElementAt(null, ctr);
                            }
                            else
                            {
                                // The carry is released in the last row the span covers. Example:
                                // a cell at row 2 with rowspan 3 is dropped in row 4.
                                if ((i - bmcCell.getRow()) == (carryRowspan-1)) //reached the rowspan
                                    carryCell.setElementAt(null, ctr);
                                int carryColspan2 = (bmcCell.getColspan() == null) ? 1 : bmcCell.getColspan().intValue();
                                // At the carried cell's last spanned column, j steps back, so this
                                // row's own cell at the same j is still read on the next pass.
                                if ((ctr - bmcCell.getColumn()) == (carryColspan2 - 1)) //reached the colspan
                                    j--;
                            }
                            maxCol = Math.max(maxCol, ctr+1);
                            ctr++;
                        }
                    }
                }
                choppedTable.add(rowColList);
            }
        }

        return maxCol;
    }
    
    /**
     * Blanks out grid slots in columns whose cells all lack children and returns the column count
     * reduced by that number.
     */
    private int removeEmptyCols(Vector columnCells, Vector choppedTable, int maxColumns)
    {
        //1. create a boolean array the same size as column cells structure
        //   this is where we will track which columns have payload.
        //   then iterate through the column cells structure and look for
        //   the ColumnElement object and set the boolean whether the cell
        //   has any children objects with it. This does not mean its
        //   interesting but at least it has something.
        boolean[] emptyColumns = new boolean[columnCells.size()];
        int emptyCount = 0;
        for (int i=0; i<columnCells.size(); i++)
        {
            ColumnElement ce = (ColumnElement)columnCells.get(i);
            if ((ce == null) || (ce.getHasContent() == false))
            {
                emptyColumns[i] = true;
                emptyCount++;
            }
            else
                emptyColumns[i] = false;
        }
        
        //2. Now that we have an external marker of what columns do not
        //   have anything of interest, lets iterate through the chopped
        //   table and for each cell that is associated with a column
        //   marked as empty, lets remove that cell. We have all the info
        //   at this point to figure out the appropriate rowspan and
        //   colspan values for the new table but lets do that from the
        //   chopped layout. Lets not modify the column elements
        if (emptyCount > 0)
        {
            maxColumns -= emptyCount;
            Vector rowVector;
            for (int i=0; i<choppedTable.size(); i++)
            {
                rowVector = (Vector)choppedTable.get(i);
                for (int j=0; j<rowVector.size(); j++)
                {
                    // Slots beyond the tracked columns are treated as empty too.
                    if ((j > emptyColumns.length-1) || (emptyColumns[j]))
                        rowVector.setElementAt(null, j);
                }
            }
        }
        
        return maxColumns;
    }
    
    /**
     * Turns the chopped grid back into rows. Repeated references to the same cell in a row widen
     * its colspan, and in a column widen its rowspan; only the first slot adds the cell.
     */
    private HtmlRowElement[] regenerateRowList(Vector choppedTable, int maxColumns)
    {
        HtmlRowElement[] newRowList = new HtmlRowElement[choppedTable.size()];
        
        // 1. Create a list of the rows for this table
        for (int i=0; i<newRowList.length; i++)
            newRowList[i] = new HtmlRowElement(getDocument(), this);
        
        // 2. generate a carry array to track information about the span. Its done
        //    by col, so we will also limit this table size
        Vector carryColumn = new Vector(maxColumns);
        for (int i=0; i<maxColumns; i++)
            carryColumn.add(i, null);
        
        // 3. now generate the new rows
        Vector rowVec;
        HtmlCellElement thisCell;
        HtmlCellElement prevCell;
        int currentColPos;
        boolean coverColumn;

        for (int i=0; i<choppedTable.size(); i++)
        {
            rowVec = (Vector)choppedTable.get(i);
            prevCell = null;
            currentColPos = -1;
            coverColumn = false;

            int colspanCount = 0;
            boolean rowHadAnyCells = false;
            //iterate through all expected columns. This structure should have as many columns as the table
            for (int j=0; j<rowVec.size(); j++)
            {
                coverColumn = false;
                thisCell = (HtmlCellElement)rowVec.get(j);
                if (thisCell != null)
                {
                    rowHadAnyCells = true;
                    // Null slots are skipped without advancing currentColPos, so positions close
                    // up over removed columns.
                    currentColPos = currentColPos + 1;
                    colspanCount = currentColPos + 1;
                    // or the prev columns colspan and its the same as the current column
                    if (thisCell == prevCell)
                    {
                        // Example: a cell first placed at column 1 and seen again at column 3 gets
                        // colspan 3.
                        int carryColspan = currentColPos - thisCell.getColumn() + 1;
                        thisCell.setColspan(new Integer(carryColspan));
                        coverColumn = true;
                    }

                    //or this is the first row encountered and it has a rowspan
                    //if this cell is the spanning cell active in this row,

                    //or you reached the span of the previous use of this cell
                    if (thisCell == ((HtmlCellElement)carryColumn.get(currentColPos)))
                    {
                        // Example: a cell first placed in row 2 and matched again in row 4 gets
                        // rowspan 3.
                        int carryRowspan = i - thisCell.getRow() + 1;
                        thisCell.setRowspan(new Integer(carryRowspan));
                        coverColumn = true;
                    }

                    prevCell = thisCell;

                    //if an element is to be added to this row.
                    if (coverColumn == false)
                    {
                        //carry this element for the next rows
                        carryColumn.setElementAt(thisCell, currentColPos);
                        thisCell.setColumn(currentColPos);
                        thisCell.setRow(i);
                        thisCell.setColspan(new Integer(1));
                        thisCell.setRowspan(new Integer(1));
                        newRowList[i].addChild(thisCell);
                    }
                }
            }

            // Make sure any rows that are defined with less cells than
            // columns and not defined with colspan make sense and get
            // filled up. Some layout tables are designed this way.

            if (rowHadAnyCells && colspanCount < maxColumns)
            {
                HtmlCellElement cell;
                for (int z=0; z<maxColumns - colspanCount; z++)
                {
                    cell = new HtmlCellElement(getDocument(), newRowList[i], prevCell.isTitle());
                    newRowList[i].addChild(cell);
                }
            }
        }
        
        return newRowList;
    }
    
    /**
     * When only one side of a shared edge shows a border, the other side's unnamed style is
     * switched to show it too. Border indexes follow the caller: 1 is right, 3 is left.
     */
    private void forceCommonBorder(HtmlCellElement prevCell, int prevBorder, HtmlCellElement thisCell, int thisBorder)
    {
        if (thisCell != null && prevCell != null)
        {
            boolean thisBorderExists = thisCell.showsBorder(thisBorder);
            boolean prevBorderExists = prevCell.showsBorder(prevBorder);
            
            // Remove border conflcits
            if (thisBorderExists==true && prevBorderExists==false)
            {
                HtmlStyle tmpStyle = (HtmlStyle)prevCell.getUnnamedStyle(true);
                if (tmpStyle == null)
                    tmpStyle = new HtmlStyle();
                tmpStyle.setBorderDisplay(prevBorder, (byte) 1);
            }
            
            if (prevBorderExists==true && thisBorderExists==false)
            {
                HtmlStyle tmpStyle = (HtmlStyle)thisCell.getUnnamedStyle(true);
                if (tmpStyle == null)
                    tmpStyle = new HtmlStyle();
                tmpStyle.setBorderDisplay(thisBorder, (byte) 1);
            }
        }
    }
    
    /**
     * The frozen rows are the leading rows whose last cell is a title. The frozen columns are the
     * leading title cells of the last frozen row, summed by colspan and never counting its final
     * cell.
     */
    private VMPoint findTableFreeze(HtmlRowElement[] rowList)
    {
        HtmlCellElement[] cells = null;
        VMPoint freeze = new VMPoint();
        
        if (rowList == null || rowList.length == 0)
            return freeze;
        
        for (int row=0; row<rowList.length; row++)
        {
            // Each row is assumed to be non-null here. A null entry would throw.
            cells = rowList[row].getCells();
            if (cells != null && cells.length != 0 && cells[cells.length-1].isTitle())
                freeze.y++;
            else
                break;
        }
        
        // don't care about X if no Y
        if (freeze.y == 0)
            return freeze;
        
        // cells belongs to the last row checked and is not null, since freeze.y is above zero.
        for (int x=0; x<cells.length-1; x++)
        {
            if (cells[x] != null && cells[x].isTitle())
                freeze.x += (cells[x].getColspan() == null) ? 1 : cells[x].getColspan().intValue();
            else
                break;
        }        
        
        return freeze;
    }
    
    /**
     * Collects the cells that fall in one grid column. hasContent only ever moves from false to
     * true.
     */
    private class ColumnElement extends HtmlElement
    {
        boolean hasContent;
        
        public ColumnElement(Document page, IElement parent)
        {
            // Shares type 9 with rows.
            super(page, 9, parent);
            hasContent = false;
        }
        
        public ColumnElement(ColumnElement that)
        {
            super(that);
            hasContent = that.getHasContent();
        }
        
        public HtmlCellElement[] getCells()
        {
            return (HtmlCellElement[])m_children.toArray(new HtmlCellElement[0]);
        }
        
        public void addChild(IGenericElement childElement)
        {
            m_children.addElement(childElement);
        }

        public void setHasContent(boolean hasContent)
        {
            if (this.hasContent == false)
                this.hasContent = hasContent;
        }

        public boolean getHasContent()
        {
            return this.hasContent;
        }
    }

    protected boolean isFocusable()
    {
        return !m_isLayout;
    }    
}
