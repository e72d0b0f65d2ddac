package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMScene;

import java.util.Hashtable;
import java.util.Vector;

/**
* Utility for building Table hierarchy for focusing on rows/columns
* Changes sequential layout of cells in Table to focus on one or more rows/columns of features.
**/

public class RowColumnFocusBuilder
{
	private final static Class CLASS = RowColumnFocusBuilder.class; 
	
	/**
	 * Builds a Table with rows of both cells from top of the table as well as rows containing features
	 * @param parent The parent node of the new table being built.
	 * @param hints The scene's rendering hints (which keeps track of the selection).
	 * @param selectedCell Cell in source table which has current selection.
	 * @return new TableNode representing a row focus version of original TableNode for parent's selected cell.
	 */
	public static TableNode buildRowFocusTable(Node parent, VMScene.Hints hints, CellNode selectedCell) throws CMException
	{
		if (selectedCell == null)
		{
			return null;
		}
		
		//get indexes of focus rows
		int rows[] = RowColumnFocusBuilder.findFocusColumnsOrRows(selectedCell, 1);
		if (rows.length == 0)
		{
			return null;
		}
		
		//get largest index in focus array
		int lastFocusIndex = rows[0];
		for(int i=1;i<rows.length;i++)
		{
			lastFocusIndex = Math.max(lastFocusIndex,rows[i]);
		}
		
		TableNode focusTable = null;

		//grab a reference to original source Table for info below
		TableNode sourceTable = selectedCell.getTable();

		//build new TableNode
		focusTable = new TableNode(1, selectedCell.getTable(), rows, selectedCell.getTable().getID());
		focusTable.onBuildBegin(parent, sourceTable.getStartAddress());
		// Rows and columns are swapped below, since each source column becomes a row here. The
		// freeze counts are passed in the same order as in the source table.
		focusTable.setFreeze(sourceTable.getFreezeRowCount(), sourceTable.getFreezeColumnCount());
		
		Hashtable cellsAdded = new Hashtable();
		Hashtable cellRowIndexes = new Hashtable();
		Hashtable cellColumnIndexes = new Hashtable();
		VMScene newRootScene = parent.getScene();
		
		//each source column becomes a row of the new table
		for(int sourceColumnIndex=0;sourceColumnIndex<sourceTable.getColumnCount();sourceColumnIndex++)
		{
			focusTable.onBuildBeginRow();		

			//add freeze rows
			for(int r=0;r<sourceTable.getFreezeRowCount();r++)
			{
				RowColumnFocusBuilder.addCellToCurrentRow(newRootScene,cellsAdded,cellRowIndexes,cellColumnIndexes,focusTable,1,r,sourceColumnIndex,hints,selectedCell,lastFocusIndex);
			}
			
			//need to add rows that were marked as having features
			for(int r=0;r<rows.length;r++)
			{
				RowColumnFocusBuilder.addCellToCurrentRow(newRootScene,cellsAdded,cellRowIndexes,cellColumnIndexes,focusTable,1,rows[r],sourceColumnIndex,hints,selectedCell,lastFocusIndex);
			}
		}	
		
		focusTable.onBuildEnd(sourceTable.getEndAddress());
		return focusTable;
	}

	/**
	 * Builds a Table with columns of both cells from left of the table as well as columns containing features
	 * @param parent The parent node of the new table being built.
	 * @param hints The scene's rendering hints (which keeps track of the selection).
	 * @param selectedCell Cell in source table which has current selection.
	 * @return new TableNode representing a column focus version of original TableNode for parent's selected cell.
	 */
	public static TableNode buildColumnFocusTable(Node parent, VMScene.Hints hints, CellNode selectedCell) throws CMException
	{
		if (selectedCell == null)
		{
			return null;
		}
		
		int cols[] = RowColumnFocusBuilder.findFocusColumnsOrRows(selectedCell, 2);
		if (cols.length == 0)
		{
			return null;
		}

		TableNode focusTable = null;

		//grab a reference to original source Table for info below
		TableNode sourceTable = selectedCell.getTable();

		//build new TableNode
		focusTable = new TableNode(2, selectedCell.getTable(), cols, selectedCell.getTable().getID());
		focusTable.onBuildBegin(parent, sourceTable.getStartAddress());
		// The freeze counts are passed swapped compared with the row focus builder, even though
		// rows here stay rows.
		focusTable.setFreeze(sourceTable.getFreezeColumnCount(), sourceTable.getFreezeRowCount());
		
		Hashtable cellsAdded = new Hashtable();
		Hashtable cellRowIndexes = new Hashtable();
		Hashtable cellColumnIndexes = new Hashtable();
		VMScene newRootScene = parent.getScene();
		
		//add rows, each with the focus columns across
		for(int sourceRowIndex=0;sourceRowIndex<sourceTable.getRowCount();sourceRowIndex++)
		{
			focusTable.onBuildBeginRow();		

			//add freeze columns
			for(int c=0;c<sourceTable.getFreezeColumnCount();c++)
			{
				// The value -1 turns off the out-of-range drop check; column focus keeps every
				// cell it finds.
				RowColumnFocusBuilder.addCellToCurrentRow(newRootScene,cellsAdded,cellRowIndexes,cellColumnIndexes,focusTable,2,sourceRowIndex,c,hints,selectedCell,-1);
			}
			
			//need to add columns that were marked as having features
			for(int c=0;c<cols.length;c++)
			{
				RowColumnFocusBuilder.addCellToCurrentRow(newRootScene,cellsAdded,cellRowIndexes,cellColumnIndexes,focusTable,2,sourceRowIndex,cols[c],hints,selectedCell,-1);
			}
		}		
		
		focusTable.onBuildEnd(sourceTable.getEndAddress());		
		return focusTable;
	}
	
	/**
	 * Finds the non-frozen columns or rows covered by the selected cell or by cells with the drill style flag.
	 * @param selectedCell the selected cell in the source table
	 * @param dimension 1 for rows, 2 for columns
	 * @return the sorted indexes of the marked columns/rows within the source table
	 */
	private static int[] findFocusColumnsOrRows(CellNode selectedCell, int dimension)
	{
		int min = 0;
		int max = 0;
		switch(dimension)
		{
			case 1:
				min = selectedCell.getTable().getFreezeRowCount();
				max = selectedCell.getTable().getRowCount();
				break;
			case 2:
				min = selectedCell.getTable().getFreezeColumnCount();
				max = selectedCell.getTable().getColumnCount();
				break;
		}
		
		// The array is sized by the full row or column count, so a marked span that reaches beyond
		// max would throw.
		boolean marked[] = new boolean[max];
			
		//mark the selected cell so it doesn't end up getting dropped
		RowColumnFocusBuilder.addCellToMarked(selectedCell,dimension,marked);

		//get all cells in table which are marked as being drill focus
		Vector markedCells = selectedCell.getTable().findDescendentsFromStyle(131072,false);

		// Each cell from the style search is cast to CellNode, so every descendant carrying that
		// style bit must be a cell.
		for(int i=0;i<markedCells.size();i++)
		{
			CellNode cell = (CellNode) markedCells.elementAt(i);
			RowColumnFocusBuilder.addCellToMarked(cell,dimension,marked);
		}
		
		//now determine how many columns/rows should be added
		int count = 0;
		// Marks that fall inside the frozen range are ignored here, because the frozen rows or
		// columns are added apart from these.
		for(int i=min;i<max;i++)
		{
			if (marked[i])
			{
				count++;
			}
		}
		int[] indexes = new int[count];
		
		count = 0;
		for(int i=min;i<max;i++)
		{
			if (marked[i])
			{
				indexes[count] = i;
				count++;
			}
		}

		return indexes;
	}
	
	/**
	 * Marks every row or column the cell spans. For example, a cell at row 2 with a rowspan of 3
	 * marks rows 2, 3 and 4. Any dimension other than 1 or 2 marks nothing.
	 */
	private static boolean[] addCellToMarked(CellNode cell, int dimension, boolean[] marked)
	{
		int rowColStart;
		int rowColLimit;

		switch(dimension)
		{
			case 1:
				rowColStart = cell.getRow();
				rowColLimit = rowColStart + cell.getRowspan();
				break;
			case 2:
				rowColStart = cell.getColumn();
				rowColLimit = rowColStart + cell.getColspan();
				break;
			default:
				return marked;
		}
		
		for(int i=rowColStart;i<rowColLimit;i++)
		{
			marked[i] = true;
		}
		
		return marked;
	}
	
	private static void addCellToCurrentRow(VMScene rootScene, Hashtable cellsAdded, Hashtable cellRowIndexes, Hashtable cellColumnIndexes, TableNode focusTable, int dimension, int row, int column, VMScene.Hints hints, CellNode selectedCell, int lastFocusIndex) throws CMException
	{
		TableNode sourceTable = selectedCell.getTable();
		
		//grab source cell
		CellNode sourceCell = sourceTable.findTableCell(row,column);
		if (sourceCell == null)
		{
			VM.log(CLASS, 2, "failed to find part for cell row=" + row + ", col=" + column);
			return;
		}
		
		//determine source cell's row/column index *within new table*
		int destinationRowIndex = dimension==1?column:row;
		int destinationColumnIndex = dimension==1?row:column;

		CellNode focusCell = (CellNode)cellsAdded.get(sourceCell);

		// A spanned source cell can be reached more than once. Instead of being cloned again, its
		// first copy grows a span in whichever direction matches where it was first placed.
		if (focusCell != null)
		{
			//TODO move existing cell (already added) [for now, just increase its span values]

			int sourceRowIndex = ((Integer)cellRowIndexes.get(sourceCell)).intValue();
			if (sourceRowIndex == destinationRowIndex)
			{
				//this row already has been inserted, so just increase colspan
				focusCell.setSpans(focusCell.getColspan()+1, focusCell.getRowspan());
			}			
			int sourceColumnIndex = ((Integer)cellColumnIndexes.get(sourceCell)).intValue();
			if (sourceColumnIndex == destinationColumnIndex)
			{
				//this column already has been inserted, so just increase rowspan
				focusCell.setSpans(focusCell.getColspan(), focusCell.getRowspan()+1);
			}
		}
		else
		{
			//create a clone copy of source cell into focused table
			focusCell = (CellNode) sourceCell.cloneTree();
			// The spans are reset to 1 and only grow when the same source cell is met again.
			focusCell.setSpans(1, 1);
			focusCell.setScene(rootScene);
			cellsAdded.put(sourceCell,focusCell);
			cellRowIndexes.put(sourceCell,new Integer(destinationRowIndex));
			cellColumnIndexes.put(sourceCell,new Integer(destinationColumnIndex));

			//add cell to the focused Table
			focusCell.setColumnAndRow(destinationColumnIndex, destinationRowIndex);
			
			//test to see if cell is out of bounds
			if (lastFocusIndex != -1 && focusCell.getColumn() > lastFocusIndex)
			{
				VM.log(CLASS, 0, "cell in column " + focusCell.getColumn() + " needs to be dropped");
				
				//abandon cell, this column isn't in range
				return;
			}
			
			// The selection moves to the clone so that the selected cell stays selected in the new
			// table.
			if (sourceCell == selectedCell)
			{
				hints.selected = focusCell;
			}
		
			focusTable.onBuildBeginCell(focusCell);
		}			
	}
	
	/**
	 * Returns if it's possible to switch focus from the current cell
	 * @param selectedCell cell which should have layout set into a Focus Mode Table.
	 * @return true if the cell is a CellNode and at least one focus row is found, false otherwise
	 */
	public static boolean isAbleToSwitchFocus(Node selectedCell)
	{
		if (selectedCell == null)
		{
			//can't possibly switch focus with null cell
			return false;
		}

		// A focus switch is possible only when the cell has at least one non-frozen row marked,
		// either by itself or by a drill-styled cell.
		if (!(selectedCell instanceof CellNode))
		{
			//switching focus only makes sense for a Cell
			return false;
		}
		
		//test to see if there is at least one focus row to be used
		int rows[] = RowColumnFocusBuilder.findFocusColumnsOrRows((CellNode)selectedCell, 1);
		if (rows.length == 0)
		{
			return false;
		}
		
		return true;
	}
}
