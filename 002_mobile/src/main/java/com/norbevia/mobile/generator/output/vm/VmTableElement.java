package com.norbevia.mobile.generator.output.vm;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.generator.Document;
import com.norbevia.mobile.generator.IElement;
import com.norbevia.mobile.generator.IGenerator;
import com.norbevia.mobile.generator.IGenericElement;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Process table elements
 */
public class VmTableElement extends VmElement
{
	/** class variable */
	private static Class CLASS = VmTableElement.class;

	/** Flag to indicate whether table is for layout */
    private boolean m_isLayout;

	/** Flag to indicate whether table position is already processed */
    private boolean m_isProcessed;

	/**
	 * Constructor for VmTableElement
	 *
	 * @param document  the document this element will be added to
	 * @param parent    the element parent
	 */
    public VmTableElement(Document document, IElement parent)
	{
        super(document, 10, parent);
        m_isLayout = false;
        m_isProcessed = false;
    }

	/**
	 * Constructor for VmTableElement
	 *
	 * @param table  the table element to copy
	 */
    public VmTableElement(VmTableElement table)
	{
        super(table);
        m_isLayout = table.m_isLayout;
        m_isProcessed = table.m_isProcessed;
    }

	/**
	 * Returns whether table is for layout
	 *
	 * @return  whether table is for layout
	 */
    boolean isLayout()
	{
        return m_isLayout;
    }

	/**
	 * Returns the rows for this table
	 *
	 * @return array of VmRowElement
	 */
    VmRowElement[] getRows()
	{
		VmRowElement[] rowList = null;
        try
		{
			rowList = (VmRowElement[])m_children.toArray(new VmRowElement[0]);
        }
		catch (ArrayStoreException aioobe)
		{
            // Only children of element type 9 are kept; the rest are removed from m_children
            // itself, so this recovery changes the table for every later call.
            for (int iter=0; iter<m_children.size(); iter++)
			{
                VmElement element = (VmElement)m_children.get(iter);
                if (element.getElementType() != 9)
				{
                    m_children.removeElementAt(iter);
                    // step back so the element moved into this index is checked too
                    iter--;
                }
            }

			try
			{
				rowList = (VmRowElement[])m_children.toArray(new VmRowElement[0]);
			}
			catch (Exception e)
			{
				// If the second toArray also fails, null is returned, and generateProgram then
				// writes only TableBegin and TableEnd.
				VM.log(CLASS, 2, "Encountered table without row contents", aioobe);
				// at least we tried
			}
        }

		return rowList;
    }

	/**
	 * Empty the children
	 */
    void emptyRows()
	{
        for (int x = 0; x < m_children.size(); x++)
            m_children.set(x, null);
        m_children.clear();
    }

	/**
	 * Generate the VmTableElement as part of a VM program
	 *
	 * @param stream  the output stream
	 */
	public void generateProgram(IGenerator generator, PrintStream stream)
	{
        String name = getName();
        if (name == null || name.length()==0)
            name = getID();
        if (name == null || name.length()==0)
            name = "";

		// Escape the string literal contents (e.g Table "contains \"quoted text\" or other quotes""")
		name = CMStringHelper.quoteStringLiteral(name);

		stream.println();
        stream.println("\tTableBegin " + name);

		VmRowElement[] rowList = getRows();
		if (rowList != null)
		{
			// process the table for borders, spanAttributes etc
			if (!m_isProcessed)
			{
				rowList = processTable(rowList);
				m_isProcessed = true;
			}

			// emit the table style for the table (after processing because they can get new styles)
			if (m_isLayout)
			{
				stream.println("\tSetStyle TABLELAYOUT");
			}
			else
			{
				VMPoint cell = findTableFreeze(rowList);
				if (cell.x > 0 || cell.y > 0)
				{
					stream.println("\tTableFreeze " + Integer.toString(cell.x) + " " + Integer.toString(cell.y));
				}
			}

			// emit style for this element
			generateStyles(generator, stream);

			// emit the rows
			for (int i=0; i<rowList.length; i++)
			{
				VmRowElement rowElement = rowList[i];
				if (rowElement != null)
				{
					// emit the row, row style, and cell
					if (i != 0)
						stream.println();
					rowElement.generateStyles(generator, stream);
					stream.println("\t; row " + Integer.toString(i));
					stream.println("\tTableRow");

					// emit the cells
					VmCellElement[] cellList = rowElement.getCells();
					VmCellElement previousCell = null;
					for (int j=0; j<cellList.length; j++)
					{
						VmCellElement cellElement = cellList[j];
						if (cellElement != null)
						{
							// force an inner left border
							forceCommonBorder(previousCell, 1, cellElement, 3);

							// emit the cell and cell style
							int colspan=1, rowspan=1;
							if (cellElement.getColspan() != null)
								colspan = cellElement.getColspan().intValue();
							if (cellElement.getRowspan() != null)
								rowspan = cellElement.getRowspan().intValue();

							// The span pair is written only when a span is not 1, with colspan
							// first and then rowspan; for example colspan 2 and rowspan 1 gives
							// "TableCell 2 1".
							if (colspan == 1 && rowspan == 1)
							{
								stream.println("\tTableCell");
							}
							else
							{
								stream.println("\tTableCell " + Integer.toString(colspan) + " " + Integer.toString(rowspan));
							}

							// emit the cell contents
							cellElement.generateProgram(generator, stream);

							// Save the last row elements
							previousCell = cellElement;
						} // end if cellElement != null
					} // end for j
				} // end if rowElement != null
			} // end for i
		}    
		stream.println("\tTableEnd");
	}

	/**
	 * Set whether table is a layout
	 *
	 * @param flag whether the table is a layout
	 */
	public void setIsLayout(boolean flag)
	{
		m_isLayout = flag;
	}

	/**
	 * Dump the contents of this element for debug output
	 *
	 * @param stream  the output stream
	 */
	public void debugDumpObject(PrintStream stream)
	{
		stream.println("table " + Integer.toString(m_children.size()) + " row(s)");
	}

    /**
     * Eliminate table cell borders and spans and replace with style properties.
     * If the cell ends up completely empty, remove it.
     */
    private VmRowElement[] processTable(VmRowElement[] rowList)
	{
        // First collapse the table into a list of lists.
        int numColumns = 0;
        int maxColumns = 0;
		// locate a row with cell elements
        for (int rowIndex = 0; rowIndex < rowList.length; rowIndex++)
		{
            VmRowElement rowElement = rowList[rowIndex];
            if (rowElement==null)
                continue;
            VmCellElement[] cellList = rowElement.getCells();

			//count the total number of columns
            for (int cellIndex = 0; cellIndex < cellList.length; cellIndex++)
			{
                VmCellElement cellElement = cellList[cellIndex];
                if (cellElement != null)
				{
					numColumns += (cellElement.getColspan()==null)?1:cellElement.getColspan().intValue();
                }
            }
            break;   // without this, we'd be adding colspans from multiple rows.
        }
        Vector columnCells = new Vector(numColumns);
        // Initialize a vector to contain the cell elements in each column.
        // This info will be used later to see if a column is useful or not.
        // A column is useful if it contains at least one cell element with real content.
        for (int i=0; i<numColumns; i++)
            columnCells.add(i, new ColumnElement(getDocument(), this));
        /* Generate the chopped table. */
        Vector choppedTable = new Vector(rowList.length);
        maxColumns = generateChoppedTable(choppedTable,rowList,columnCells);
        // close rowList
        emptyRows();
		for (int i=0; i<rowList.length; i++)
			rowList[i] = null;

        maxColumns = removeEmptyCols(columnCells,choppedTable,maxColumns);
        /* Now expand the columns */
        /* We need to expand the cells horizontally as well as vertically.
         * Return an array for regular VM processing. */
        VmRowElement[] newRowList = regenerateRowList(choppedTable,maxColumns);
        for (int i=0; i<newRowList.length; i++)
		{
			m_children.add(i, newRowList[i]);
		}

        return newRowList;
    }

	// Convert the table to a vector of Rows (each of which is a vector of Cells)
	private int generateChoppedTable(Vector choppedTable,VmRowElement[] rowList,Vector columnCells)
	{
		// Get the vertical columns
		Vector spanningColumns = new Vector(columnCells.size());
		int maxColumns = 0;
		for (int rowIndex = 0; rowIndex < rowList.length; rowIndex++)
		{
			VmRowElement rowElement = rowList[rowIndex];
			if (rowElement==null)
				continue;
			boolean foundContent = false;
			VmCellElement[] cellList = rowElement.getCells();
			int colIndex=0;
			Vector columnList = new Vector(cellList.length);
			
			maxColumns = Math.max(maxColumns, cellList.length);

			for (int cellIndex = 0; cellIndex < maxColumns; cellIndex++)
			{
				boolean newCellElement = true;
				VmCellElement cellElement=null;
				// First add a spanning column, if any
				if (!(colIndex < spanningColumns.size()) || (cellElement = (VmCellElement) spanningColumns.get(colIndex)) == null)
				{
					if (cellIndex > (cellList.length-1))
						break;

					newCellElement = true;
					cellElement = cellList[cellIndex];
				}
				else
					newCellElement = false;

				if (cellElement == null)
					continue;
				if (cellElement.getChildren().length > 0)
					foundContent = true;
				int colspan = 1;
				if (cellElement.getColspan() != null)
					colspan = cellElement.getColspan().intValue();
				for (int span = 1; span <= colspan; span++)
				{
					// Make sure there's space
					if (colIndex >= columnCells.size())
						columnCells.add(colIndex, new ColumnElement(getDocument(), this));
					if (colIndex >= spanningColumns.size())
						spanningColumns.add(colIndex, null);
					columnList.add(colIndex, cellElement);
					if (columnCells.get(colIndex) != null)
					{
						((ColumnElement)columnCells.get(colIndex)).addChild(cellElement);
						((ColumnElement)columnCells.get(colIndex)).setHasContent(cellElement.getChildren().length > 0);
					}
					// If we've already seen this cell at index, we need to detect and adjust the span.
					int rowspan = (cellElement.getRowspan()==null)?1:cellElement.getRowspan().intValue();

					if (newCellElement)
					{
						// This is a new cell, so add it to the spanningColumns.
						if (span == 1)
						{
							// The first one establishes the row and col.
							cellElement.setRow(rowIndex);
							cellElement.setColumn(colIndex);
						}
						if (rowspan > 1)
						{
							// Reserve this col for future rows.
							spanningColumns.setElementAt(cellElement, colIndex);
						}
						else
						{
							// Since we've used this slot, make sure we don't use it again.
							spanningColumns.setElementAt(null, colIndex);
						}
					}
					else
					{
						// This is a previously seen cell, so see if the spanningColumn should be nulled out.
						if (rowIndex - cellElement.getRow() == rowspan-1)
						{
							// Null out this entry.
							spanningColumns.setElementAt(null, colIndex);
						}
						int colspan2 = (cellElement.getColspan()==null)?1:cellElement.getColspan().intValue();
						// If this is the last element in the spanning column,
						// then we should re-process this cell element
						if (colIndex - cellElement.getColumn() == colspan2-1)
						{
							// Re-process this element ...
							cellIndex--;  /* Reprocess this index the Table Cell element */
						}
					}
					maxColumns = Math.max(maxColumns, colIndex+1);
					colIndex++;
				}
			}
			if (foundContent)
			{
				choppedTable.add(columnList);
			}
		}
		return maxColumns;
	}

	// Eliminate any empty columns.
	private int removeEmptyCols(Vector columnCells,Vector choppedTable,int maxColumns)
	{
		int emptyColumns = 0;
		boolean[] emptyArray = new boolean[columnCells.size()];
		for (int i=0;i<columnCells.size();i++)
		{
		    ColumnElement columnElement = (ColumnElement)columnCells.get(i);
		    if (columnElement != null && columnElement.getHasContent())
		    {
				emptyArray[i] = false;
		    }
		    else
		    {
				emptyArray[i] = true;
				emptyColumns++;
		    }
		}
		// An empty column is nulled in every row rather than removed, so the slot indexes stay the
		// same; regenerateRowList skips the nulls.
		if (emptyColumns > 0)
		{
			maxColumns -= emptyColumns;
			// Now remove any empty entries
			for (int rowIndex = 0; rowIndex < choppedTable.size(); rowIndex++)
			{
				Vector currentRow = (Vector)choppedTable.get(rowIndex);
				for (int colIndex = 0; colIndex < currentRow.size(); colIndex++)
				{
					// Slots past the end of the column list count as empty.
					if (colIndex > (emptyArray.length-1) || emptyArray[colIndex])
					{
						currentRow.setElementAt(null, colIndex);
					}
				}
			}
		}
		return maxColumns;
	}

	// Fill in the new rows and populate the final row list
	private VmRowElement[] regenerateRowList(Vector processedRows, int maxColumns)
	{
		VmRowElement[] newRowList = new VmRowElement[processedRows.size()];
		for (int i=0; i<newRowList.length; i++)
		{
			newRowList[i] = new VmRowElement(getDocument(), this);
		}

		Vector spanningColumns = new Vector(maxColumns);
		for (int col=0; col<maxColumns; col++)
		{
			// initialize spanningColumns to nulls
			spanningColumns.add(col, null);
		}
		for (int i=0; i<processedRows.size(); i++)
		{
			Vector currentRow = (Vector)processedRows.get(i);
			VmCellElement currentCell = null;
			VmCellElement nextCell;
			int colIndex = -1;
			int newColumns = 0;
			boolean gotACell = false;
			for (int j=0; j<currentRow.size(); j++)
			{
				boolean duplicateElement = false;
				nextCell = (VmCellElement)currentRow.get(j);
				if (nextCell != null)
				{
					gotACell = true;
					colIndex++;
					newColumns = colIndex + 1;
					if (nextCell == currentCell)
					{
						// set colspan
						int rspan = colIndex - nextCell.getColumn() + 1;
						nextCell.setColspan(new Integer(rspan));
						duplicateElement = true;
						}
					if (nextCell == spanningColumns.get(colIndex))
					{
						// set rowspan
						int cspan = i - nextCell.getRow() + 1;
						nextCell.setRowspan(new Integer(cspan));
						duplicateElement = true;
					}
					currentCell = nextCell;
					if (!duplicateElement)
					{
						// Need to detect duplicate borders and change them
						VmCellElement lastCell = (VmCellElement)spanningColumns.get(colIndex);
						forceCommonBorder(lastCell, 2, nextCell, 0);
						spanningColumns.setElementAt(nextCell, colIndex);
						nextCell.setColumn(colIndex);
						nextCell.setRow(i);
						nextCell.setColspan(new Integer(1));
						nextCell.setRowspan(new Integer(1));
						// add the cell to the row
						newRowList[i].addChild(nextCell);
					}
				}
			}
			// A short row is padded with empty cells up to maxColumns. The padding cells copy the
			// title flag of the last cell in the row.
			if (gotACell && newColumns < maxColumns)
			{
				// Add some space in this row
				for (int j=0; j<(maxColumns - newColumns); j++)
				{
					newRowList[i].addChild(new VmCellElement(getDocument(), newRowList[i], currentCell.isTitle()));
				}
			}
		}
		return newRowList;
	}

	/**
	 * Inner class for columns (for bookkeeping)
	 */
	private class ColumnElement extends VmElement
	{
		boolean hasContent;

		public ColumnElement(Document page, IElement parent)
		{
			super(page, 9, parent);
			hasContent = false;
		}

		public ColumnElement(ColumnElement columnElement)
		{
			super(columnElement);
			hasContent = columnElement.getHasContent();
		}

		public VmCellElement[] getCells()
		{
			return (VmCellElement[])m_children.toArray(new VmCellElement[0]);
		}
        
		public void addChild(IGenericElement cellElement)
		{
			m_children.addElement(cellElement);
		}

		/**
		 * This flag only goes from false to true, so a column stays marked once any cell in it has
		 * content.
		 */
		public void setHasContent(boolean content)
		{
			if (!hasContent)
				hasContent = content;
		}

		public boolean getHasContent()
		{
			return hasContent;
		}
	}

	/**
	 * After we process the table, siblings may share a border (e.g. left/right)
	 * Make sure we properly represent the borders in VMCells
	 * The exception is the inner border and true edges (top, bottom, right, left)
	 */
	private void forceCommonBorder(VmCellElement previous, int previousBorder, VmCellElement nextCell, int nextBorder)
	{
		if ((nextCell==null) || (previous==null))
			return;

		boolean nextCellBorderDisplay = nextCell.showsBorder(nextBorder);
        boolean previousBorderDisplay = previous.showsBorder(previousBorder);
		// A border shown on one side only is turned on for the other side as well, through that
		// cell's unnamed style, which is created if it does not exist.
		if (nextCellBorderDisplay && !previousBorderDisplay)
		{
			/** do we have an existing style? */
			VmStyle style = (VmStyle)previous.getUnnamedStyle(true);
			if (style==null)
			{
				style = new VmStyle();
				previous.setUnnamedStyle(style);
			}
			style.setBorderDisplay(previousBorder, (byte) 1);
		}
		if (previousBorderDisplay && !nextCellBorderDisplay)
		{
			/** do we have an existing style? */
			VmStyle style = (VmStyle)nextCell.getUnnamedStyle(true);
			if (style==null)
			{
				style = new VmStyle();
				nextCell.setUnnamedStyle(style);
			}
			style.setBorderDisplay(nextBorder, (byte) 1);
		}
	}

	/**
	 * Figure out how many freeze cells are at the top and left headings
	 */
	private VMPoint findTableFreeze(VmRowElement[] rowList)
	{
		VmCellElement[] cellList = null;
		VMPoint freeze = new VMPoint();
		// if any table is empty, exit quickly.
		if (rowList == null || rowList.length == 0)
			return freeze;

		// find the rows
		for (int row = 0; row < rowList.length; row++)
		{
			cellList = rowList[row].getCells();
			// if there are no cells, exit
			if (cellList == null || cellList.length == 0)
				break;

			// is the last cell a heading cell?
			if (cellList[cellList.length-1].isTitle())
			{
				freeze.y++;
			}
			else
			{
				break;
			}
		}

		// we got the rows, so get the columns
		if (freeze.y == 0)
			return freeze;

		// start at the first non-null cell
		for (int cell = 0; cell < (cellList.length-1); cell++)
		{
			// bail on nulls
			if (cellList[cell]==null)
				break;

			// add the cols value when the cells are title cells
			if (cellList[cell].isTitle())
			{
				freeze.x += (cellList[cell].getColspan() == null)?1:cellList[cell].getColspan().intValue();
			}
			else
			{
				// done, since the title columns wont be within the middle of the row
				break;
			}
		}

		return freeze;
	}
}
