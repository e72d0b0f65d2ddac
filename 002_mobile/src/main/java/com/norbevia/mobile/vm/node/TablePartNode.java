package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.render.RenderState;

import java.util.Vector;

/**
 * One part of a table (top-left, top, left or main area), holding its
 * cells grouped by row.
 */
public class TablePartNode extends Node
{
	private static final Class CLASS = TablePartNode.class;

	/**
	 * a row inside a table part
	 */
	public static class Row
	{
		public Vector cells = new Vector();
	}

	public static class Column
	{
		public int width;
	}

	private int startRow, startColumn;
	private final Vector rows; // elements are type Row

	public TablePartNode(TableNode parentTable, int startRow, int startColumn)
	{
		super(7, 0);
		this.startRow = startRow;
		this.startColumn = startColumn;
		this.rows = new Vector();
		setScene(parentTable.getScene());
	}

	public TablePartNode(TablePartNode node)
	{
		super(node);
		this.startRow = node.startRow;
		this.startColumn = node.startColumn;
		// The copy shares the row vector with its source, so adding a cell to either changes both.
		this.rows = node.rows;
	}

	/**
	 * return the start row index for the part
	 */
	public int getStartRow()
	{
		return this.startRow;
	}

	/**
	 * return the parent table, or null if the parent is not a table
	 */
	public TableNode getTable()
	{
		if (getParent() != null && getParent().getType() == TYPE_TABLE)
		{
			TableNode tableNode = (TableNode) getParent();
			return tableNode;
		}
		else
		{
			return null;
		}
	}

	/**
	 * return the start column index for the part
	 */
	public int getStartColumn()
	{
		return this.startColumn;
	}

	/**
	 * return the number of rows represented in this table part
	 */
	public int getRowCount()
	{
		return this.rows.size();
	}

	/**
	 * return the indexed row in this part
	 */
	public Row getRow(int index)
	{
		return (Row) this.rows.elementAt(index);
	}

	/**
	 * find the cell that would roughly be at the given location
	 */
	public CellNode findTableCell(int targetRow, int targetColumn)
	{
		if (targetRow < 0) return null;
		if (targetColumn < 0) return null;
		// Scanning runs back from the target index, since a spanning cell sits at an earlier row
		// or column index than the positions it covers. The loop indexes are positions in the
		// part's vectors, not table indexes.
		for (int i = targetRow; i >= 0; i--)
			if (i < this.rows.size())
			{
				Row row = (Row) this.rows.elementAt(i);
				for (int j = targetColumn; j >= 0; j--)
					if (j < row.cells.size())
					{
						CellNode cell = (CellNode) row.cells.elementAt(j);
						if (targetRow >= cell.getRow() &&
							targetRow < (cell.getRow() + cell.getRowspan()) &&
							targetColumn >= cell.getColumn() &&
							targetColumn < (cell.getColumn() + cell.getColspan()))
						{
							return cell;
						}
					}
			}
		return null;
	}

	/**
	 * add a new cell to this stack in this part. If it's the first cell in a row,
	 * take note of this fact
	 */
	public void addCell(CellNode cell)
	{
		addChild(cell);

		// -1 marks an address that is not set yet; the part's range grows to span every cell
		// added.
		if (this.startAddress == -1 || this.startAddress > cell.getStartAddress())
			this.startAddress = cell.getStartAddress();
		if (this.endAddress == -1 || this.endAddress < cell.getEndAddress())
			this.endAddress = cell.getEndAddress();

		// Propagate certain style bits to the parent if the child has it set.
		if (cell.checkStyle(STYLE_HAS_TEXT)) this.setStyle(STYLE_HAS_TEXT, false);
		if (cell.checkStyle(STYLE_HAS_IMAGES)) this.setStyle(STYLE_HAS_IMAGES, false);

		// if it's part of the next row, add a new row
		// if they've skipped a row, insert blanks. this will happen, for example in
		//   <row><pt id=c1/><pt id=c2/> *cell in middle of this table block* ...until next row
		//   <row><pt id=c3/><pt id=c4/>

		int i = cell.getRow() - this.startRow;
		if (i < 0)
		{
			VM.log(CLASS, 3, "attempted to add invalid cell");
			return;
		}
		while (i >= this.rows.size())
		{
			this.rows.addElement(new Row());
		}

		Row row = (Row) this.rows.elementAt(i);
		row.cells.addElement(cell);
	}

	/**
	 * get number of columns in this table part
	 */
	public int getApproxColumnCount()
	{
		if (this.rows.isEmpty()) return 0;
		Row row = (Row) this.rows.elementAt(this.rows.size() - 1);
		// Uses the last cell of the last row only; an empty last row fails here.
		CellNode cell = (CellNode) row.cells.elementAt(row.cells.size() - 1);
		int columnCount = cell.getColumn() + cell.getColspan();
		return columnCount;
	}

	/**
	 * paint this portion of the table, calculate what can be seen
	 */
	public void paint(RenderState rstate) throws CMException
	{
		VM.log(CLASS, 0, toString() + " paint begin");

		// getTable returns null when the parent is not a table, and this line then fails.
		TableNode table = getTable();
		VMRect clipRect = absoluteToRelative(table.getPartVisibleRect(this, rstate), rstate);
		try
		{
			rstate.pushCurrentNode(this, clipRect);

			boolean finished = false;
			for (int rowIndex = 0; rowIndex < getRowCount(); rowIndex++)
			{
				Row row = (Row) this.rows.elementAt(rowIndex);
				int cellCount = row.cells.size();
				if (cellCount > 0)
				{
					for (int cellIndex = 0; cellIndex < cellCount; cellIndex++)
					{
						CellNode cellNode = (CellNode) row.cells.elementAt(cellIndex);
						//we are beyond the bottom, we can stop
						if (cellNode.getRenderRect().y > clipRect.y + clipRect.cy)
						{
							finished = true;
							break;
						}
						//we are too far right, we are done with this row and can go to the next one
						if (cellNode.getRenderRect().x > clipRect.x + clipRect.cx)
						{
							break;
						}

						//The cell intersects the clip rectangle paint it!
						if (cellNode.getRenderRect(rstate).intersects(clipRect))
						{
							cellNode.paint(rstate);
						}
					}
				}
				if (finished)
				{
					return;
				}
			}
		}
		finally
		{
			rstate.popCurrentNode(0);
		}
	}

	/**
	 * duplicate some header info, but not the rows
	 */
	public Node cloneNode()
	{
		// Rows are not copied; a clone starts with no rows.
		return new TablePartNode((TableNode)getParent(), getStartRow(), getStartColumn());
	}

	/**
	 * return a human-readable description of this Node
	 */
	public String getLogLine(int format, VMRect clipRect, boolean printClip, RenderState rstate)
	{
		StringBuffer sb = new StringBuffer();
		if(format == VM.LOGTREEFORMAT_CSV)
		{
			sb.append("part \"");
		}
		else
		{
			sb.append("part (");
			sb.append(getRowCount());
			sb.append(" rows) ");
		}
		sb.append(super.getLogLine(format, clipRect, printClip, rstate));
		return sb.toString();
	}
}
