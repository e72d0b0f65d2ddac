package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMVectorHelper;
import com.norbevia.mobile.vm.IKeyHandler;
import com.norbevia.mobile.vm.IMouseHandler;
import com.norbevia.mobile.vm.INodeVisibility;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMColor;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.layout.ILayout;
import com.norbevia.mobile.vm.layout.TableLayout;
import com.norbevia.mobile.vm.render.RenderState;

import java.util.Vector;

/**
 * crosstab/table/other grid-like layout.
 *
 * focus				focus mode of the table
 * sourceTable			the TableNode this table was rendered for.
 *						Only set on generated child tables within cells
 * focusRowCols			row or column indices (matching TableNode.focus
 *						setting) of the first part of a nested table
 * freeze				number of fixed columns at left (x) and fixed
 *						rows at top (y)
 * topLeftPart			table part to be drawn at top left
 * topPart				table part to be drawn at top
 * leftPart				table part to be drawn at left
 * mainPart				table part to be drawn in non-frozen area
 * rows					vector of Row objects
 * columns				vector of Column objects
 * builder				TableBuilder used to build the table; only
 *						valid during the onBuildEnd() method, where
 *						it is used to generate the table node model.
 * scroller				TableScroller used to manage scrolling
 * keyHandler			special key handler to pass up and down to
 *						parent if needed
 */
public class TableNode extends Node
{
	private static final Class CLASS = TableNode.class;

	private int focus;

	/**
	 * Returns true if the table contains at least one cell with a nested table, false
	 * otherwise.
	 *
	 */
	public boolean hasNestedTable()
	{
		// Every child part is examined for nested tables.
		for (int p = 0; p < getChildCount(); p++)
		{
			TablePartNode tbn = (TablePartNode) getChild(p);
			for (int i = 0; i < tbn.getChildCount(); i++)
			{
				if (((CellNode) tbn.getChild(i)).hasNestedTable())
				{
					return true;
				}
			}
		}
		return false;
	}

	private TableNode sourceTable;
	private int[] focusRowCols;
	private VMPoint freeze;
	private TablePartNode topLeftPart, topPart, leftPart, mainPart;

	private TableBuilder builder;
	private TableKeyHandler keyHandler;
	private TableNodeVisibility visibility;
	private TableMouseHandler mouseHandler;
	private TableScroller scroller;

	private Vector rows;
	private Vector columns;

	private static class Row
	{
		int height;
	}

	public static class Column
	{
		int width;
	}

	/**
	 * constructor for original (non-nested) tables
	 */
	public TableNode(int focus, TableNode sourceTable, int[] focusRowCols, String tableID)
	{
		super(2, 524328);
		this.focus = focus;
		this.sourceTable = sourceTable;
		this.focusRowCols = focusRowCols;
		this.freeze = new VMPoint(-1, -1);
		this.keyHandler = new TableKeyHandler(this);

		this.mouseHandler = null;
		this.visibility = null;

		setID(tableID);
	}

	public TableNode(TableNode node)
	{
		super(node);
		this.focus = node.focus;
		this.sourceTable = node.sourceTable;
		this.focusRowCols = CMVectorHelper.cloneIntVector(node.focusRowCols);
		// freeze is copied so that setFreeze on the clone leaves the source table unchanged.
		this.freeze = new VMPoint(node.freeze);
		this.keyHandler = new TableKeyHandler(this);

		// not shared
		this.mouseHandler = null;
		this.visibility = null;

		this.topLeftPart = null;
		this.topPart = null;
		this.leftPart = null;
		this.mainPart = null;
	}

	public int getFocus() { return this.focus; }
	public TableNode getSourceTable() { return this.sourceTable; }

	public INodeVisibility getTableVisibility()
	{
		if (visibility == null) return super.getVisibility();
		return visibility;
	}

	public IKeyHandler getTableKeyHandler()
	{
		return this.keyHandler;
	}

	public TablePartNode getTopLeftPart() { return this.topLeftPart; }
	public TablePartNode getTopPart() { return this.topPart; }
	public TablePartNode getLeftPart() { return this.leftPart; }
	public TablePartNode getMainPart() { return this.mainPart; }

	/**
	 * return the visible rect for a given table part
	 */
	public VMRect getPartVisibleRect(TablePartNode part)
	{
		return getPartVisibleRect(part, null);
	}
	public VMRect getPartVisibleRect(TablePartNode part, RenderState rstate)
	{
		if (this.scroller == null) return part.getAbsoluteRect(rstate);
		return this.scroller.getPartVisibleRect(part, rstate);
	}

	/**
	 * return number of rows in the table
	 */
	public int getRowCount()
	{
		return this.rows.size();
	}

	/**
	 * return the height of an indexed row
	 */
	public int getRowHeight(int index)
	{
		Row row = (Row) this.rows.elementAt(index);
		return row.height;
	}

	/**
	 * return number of columns in the table
	 */
	public int getColumnCount()
	{
		return this.columns.size();
	}

	/**
	 * return the width of an indexed column
	 */
	public int getColumnWidth(int index)
	{
		Column column = (Column) this.columns.elementAt(index);
		return column.width;
	}

	/**
	 * return number of fixed rows for pin headers
	 */
	public int getFreezeRowCount()
	{
		if (this.freeze.y < 1) return 0;
		return this.freeze.y;
	}

	/**
	 * return number of fixed columns for pin headers
	 */
	public int getFreezeColumnCount()
	{
		if (this.freeze.x < 1) return 0;
		return this.freeze.x;
	}

	/**
	 * find the table cell that contains a given table location
	 */
	public CellNode findTableCell(int targetRow, int targetColumn)
	{
		TablePartNode part = null;
		// freeze is -1 when unused, so a row or column index of 0 or more never falls in a frozen
		// part and the lookup goes straight to mainPart.
		if (targetRow < this.freeze.y && targetColumn < this.freeze.x)
		{
			part = this.topLeftPart;
		}
		else if (targetRow < this.freeze.y)
		{
			part = this.topPart;
		}
		else if (targetColumn < this.freeze.x)
		{
			part = this.leftPart;
		}
		else
		{
			part = this.mainPart;
		}
		if (part != null) return part.findTableCell(targetRow, targetColumn);
		return null;
	}

	/**
	 * given a focus-relative row and column, translate to
	 * absolute (row, column) pair.
	 */
	public VMPoint focusToAbsolute(int row, int column)
	{
		VMPoint abs;

		switch (this.focus)
		{
			case 1:
			case 2:
				// if no fixed columns, or if applicable column is not fixed (i.e. it's in the right-hand side),
				// then translate column to absolute.
				if (this.freeze.x <= 0)
				{
					if (column >= this.focusRowCols.length)
					{
						VM.log(CLASS, 3, "invalid column index: " + column);
						// An index past the end is logged and clamped to the last focus entry
						// instead of failing.
						column = this.focusRowCols.length - 1; // we got a bad index, so snap to edge
					}

					// translate focus-relative column to absolute column
					column = this.focusRowCols[column];
				}
				else if (column >= this.freeze.x)
				{
					if (column >= this.focusRowCols.length + this.freeze.x)
					{
						VM.log(CLASS, 3, "invalid column index: " + column);
						// Frozen columns come before the focus entries, so the upper bound is the
						// focus length plus the freeze count. With freeze 2 and 5 entries, column
						// 9 is clamped to 6, which reads focusRowCols[4].
						column = this.focusRowCols.length + this.freeze.x - 1; // we got a bad index, so snap to edge
					}

					// translate focus-relative column to absolute column
					column = this.focusRowCols[column-this.freeze.x];
				}

				// Focus 1 gives (row, column) and focus 2 gives them swapped; any other focus
				// passes through as (column, row).
				if (this.focus == 1) abs = new VMPoint(row, column);
				else abs = new VMPoint(column, row);
				break;
			default:
				abs = new VMPoint(column, row);
				break;
		}
		return abs;
	}

	/**
	 * return true if the table is scrolling
	 */
	public boolean isScrolling()
	{
		return (this.scroller != null && this.scroller.isScrolling());
	}

	/**
	 * duplicate the node data, _not_ the tree
	 */
	public Node cloneNode() { return new TableNode(this); }

	/**
	 * duplicate the entire node tree from this node down
	 */
	public Node cloneTree() throws CMException
	{
		TableNode clone = (TableNode) cloneNode();
		// Row and column entries are recreated with zero sizes rather than copied, since the next
		// size pass sets them again.
		clone.rows = new Vector();
		for (int i = 0; i < getRowCount(); i++)
		{
			clone.rows.addElement(new Row());
		}
		clone.columns = new Vector();
		for (int i = 0; i < getColumnCount(); i++)
		{
			clone.columns.addElement(new Column());
		}

		// Parts are added in the same order as in onBuildEnd, so child indexes match those of the
		// source table.
		if (topLeftPart != null)
		{
			clone.topLeftPart = (TablePartNode) topLeftPart.cloneTree();
			clone.addChild(clone.topLeftPart);
		}
		if (topPart != null)
		{
			clone.topPart = (TablePartNode) topPart.cloneTree();
			clone.addChild(clone.topPart);
		}
		if (leftPart != null)
		{
			clone.leftPart = (TablePartNode) leftPart.cloneTree();
			clone.addChild(clone.leftPart);
		}
		if (mainPart != null)
		{
			clone.mainPart = (TablePartNode) mainPart.cloneTree();
			clone.addChild(clone.mainPart);
		}

		return clone;
	}

	/**
	 * return a human-readable version of this node
	 */
	public String getLogLine(int format, VMRect clipRect, boolean printClip, RenderState rstate)
	{
		String table;
		if (checkStyle(STYLE_TABLE_LAYOUT)) table = "layout table"; else table = "table";

		StringBuffer sb = new StringBuffer();
		if(format == VM.LOGTREEFORMAT_CSV)
		{
			sb.append(table + "\"");
		}
		else
		{
			sb.append(table + " ");
			sb.append(getColumnCount());
			sb.append("x");
			sb.append(getRowCount());
			sb.append(" ");
		}
		sb.append(super.getLogLine(format, clipRect, printClip, rstate));
		return sb.toString();
	}

	/**
	 * return maximum size of the table node.
	 */
	public VMPoint getMaxSize(RenderState rstate)
	{
		return VMPoint.ZERO;
	}

	/**
	 * In certain layouts, tables become non-selectable.  That's a property
	 * of the layout, not of the object, a fact that we need to monitor.
	 */
	public boolean isSelectable()
	{
		return (!checkStyle(STYLE_TABLE_LAYOUT));
	}
	public IMouseHandler getMouseHandler()
	{
		return mouseHandler;
	}

	/**
	 * set table freeze for headers.  Values not greater than zero are
	 * stored as -1, meaning "not used".
	 */
	public void setFreeze(int cx, int cy)
	{
		this.freeze.x = (cx > 0) ? cx : -1;
		this.freeze.y = (cy > 0) ? cy : -1;
	}

	/**
	 * starts building a row
	 */
	public void onBuildBeginRow() throws CMException
	{
		if (this.builder == null)
		{
			this.builder = new TableBuilder(this);
		}
		this.builder.onBuildBeginRow();
	}

	/**
	 * starts building a cell
	 */
	public CellNode onBuildBeginCell(CellNode node)
	{
		if (this.builder == null)
		{
			this.builder = new TableBuilder(this);
		}
		return this.builder.onBuildBeginCell(node);
	}

	/**
	 * Called at the end of the table. We can finally take the whole
	 * two-dimensional table structure and turn it into the tree
	 * representation we want.
	 */
	public void onBuildEnd(int endAddress) throws CMException
	{
		super.onBuildEnd(endAddress);

		// build the table model, and then generate table and row/column sizes.
		if (this.builder == null)
		{
			this.builder = new TableBuilder(this);
		}
		this.builder.buildTable();

		// we copy the builder's parts into this node, and then we can throw out
		// the builder.
		this.topLeftPart = this.builder.getTopLeftPart();
		this.topPart = this.builder.getTopPart();
		this.leftPart = this.builder.getLeftPart();
		this.mainPart = this.builder.getMainPart();
		int rowCount = this.builder.getRowCount();
		this.rows = new Vector(rowCount);
		for (int i = 0; i < rowCount; i++) this.rows.addElement(new Row());
		int columnCount = this.builder.getColumnCount();
		this.columns = new Vector(columnCount);
		for (int i = 0; i < columnCount; i++) this.columns.addElement(new Column());

		// now attach parts as children.
		resetChildren();
		if (this.topLeftPart != null) addChild(this.topLeftPart);
		if (this.topPart != null) addChild(this.topPart);
		if (this.leftPart != null) addChild(this.leftPart);
		if (this.mainPart != null) addChild(this.mainPart);

		// The builder is only used during the build; it is cleared so that a later onBuildBeginRow
		// starts a new one.
		this.builder = null;
	}

	/**
	 * on size end, normal logic should apply, but we clear out all row and
	 * column sizes set by previous passes
	 */
	public void onSizeEnd(int contentCX, int contentCY, RenderState rstate)
	{
		// Sizes only ever grow through updateRowHeight and updateColumnWidth, so they are reset
		// here before the next pass, or earlier passes would keep them too large.
		for (int i = 0; i < this.rows.size(); i++)
		{
			Row row = (Row) this.rows.elementAt(i);
			row.height = 0;
		}
		for (int i = 0; i < this.columns.size(); i++)
		{
			Column col = (Column) this.columns.elementAt(i);
			col.width = 0;
		}
		super.onSizeEnd(contentCX, contentCY, rstate);
	}

	/**
	 * layout tables have no margin; other tables have 2 pixels
	 */
	public int getMargin()
	{
		if (checkStyle(STYLE_TABLE_LAYOUT)) return 0;
		return 2;
	}

	/**
	 * grow the height of a row so that it fits the given height
	 */
	public void updateRowHeight(int index, int height)
	{
		Row row = (Row) this.rows.elementAt(index);
		row.height = Math.max(row.height, height);
	}

	/**
	 * grow the width of a column so that it fits the given width
	 */
	public void updateColumnWidth(int index, int width)
	{
		Column col = (Column) this.columns.elementAt(index);
		col.width = Math.max(col.width, width);
	}

	/**
	 * tables use the table layout
	 */
	public ILayout getLayout()
	{
		return TableLayout.instance();
	}

	/**
	 * at end of layout, initialize scrolling
	 */
	public void onLayoutEnd(RenderState rstate) throws CMException
	{
		super.onLayoutEnd(rstate);
		initializeScrolling();
	}

	/**
	 * initialize scrolling for this table
	 */
	public void initializeScrolling()
	{
		// When the scroller reports nothing to scroll, no visibility object or mouse handler is
		// created and the defaults apply. Those made by an earlier call are removed.
		TableScroller scroller = new TableScroller(this);
		if (scroller.initializeScrolling())
		{
			VM.log(CLASS, 1, "scrolling enabled for " + toString());
			this.scroller = scroller;
			this.visibility = new TableNodeVisibility(this, scroller);
			this.mouseHandler = new TableMouseHandler(this, scroller);
		}
		else
		{
			this.scroller = null;
			this.visibility = null;
			this.mouseHandler = null;
		}
	}

	/**
	 * In case all nodes have only an empty TextNode, we return true, otherwise false.
	 */
	public boolean allNodesHasEmptyText()
	{
		for (int i = 0; i < this.getChildCount(); i++)
		{
			TablePartNode tmp = ((TablePartNode)getChild(i));
			for (int j = 0; j < tmp.getChildCount(); j++)
			{
				CellNode tmpCell = ((CellNode)tmp.getChild(j));
				// A cell with no children fails at getChild(0), so each cell is expected to hold
				// at least one node.
				if (tmpCell.getChildCount() > 1) return false;
				if (!(tmpCell.getChild(0) instanceof TextNode)) return false;
				if (((TextNode)tmpCell.getChild(0)).getText().trim().length() > 0) return false;
			}
		}
		return true;
	}



	/**
	 * paint the table.  table edge is calculated, as well as special
	 * flipped map style.
	 */
	public void paint(RenderState rstate) throws CMException
	{
		if (allNodesHasEmptyText()) return;
		if (checkStyle(STYLE_ZOOM_IMAGE))
		{
			super.paint(rstate);
		}
		else
		{
			VM.log(CLASS, 0, toString() + " paint begin");

			try
			{
				VMRect clipRect = new VMRect(0, 0, getRenderRect(rstate).cx, getRenderRect(rstate).cy);
				rstate.pushCurrentNode(this, clipRect);

				if (!checkStyle(STYLE_TABLE_LAYOUT))
				{
					rstate.setTextColor(VMColor.DEFAULT_TEXT_COLOR);
					rstate.setBackColor(VMColor.DEFAULT_BACK_COLOR);
				}

				// Frozen parts paint after mainPart so the header parts sit over the scrolled
				// content, and topLeftPart goes on top of all.
				if (mainPart != null) mainPart.paint(rstate);
				if (topPart != null) topPart.paint(rstate);
				if (leftPart != null) leftPart.paint(rstate);
				if (topLeftPart != null) topLeftPart.paint(rstate);

				// paint the selection if this node or a subfocusing parent is selected
				if (shouldPaintSelection(rstate))
				{
					paintSelection(rstate);
				}
			}
			finally
			{
				// The node pushed above is always popped, even when painting a part throws.
				rstate.popCurrentNode(0);
			}

			VM.log(CLASS, 0, toString() + " paint end");
		}
	}

	/**
	 * The table border is painted here, after the contents.
	 */
	public void onPaintEnd(RenderState rstate)
	{
		int[] borderColor = rstate.getBorderColors();
		int cx = getRenderRect(rstate).cx;
		int cy = getRenderRect(rstate).cy;
		rstate.painter.drawRect(rstate.getBorderDisplay(), borderColor, 0 ,0, cx, cy);
	}

	/**
	 * ask is there an ancestor (using any criterion) must be selected?
	 */
	private boolean shouldPaintSelection(RenderState rs)
	{
		boolean subfocusedChild = false;
		if (rs.isAncestorSelected())
		{
			// A selected ancestor only counts when the parent has STYLE_CONTAINS_SUBFOCUSABLE without STYLE_FOCUS_OBJECT,
			// and that parent is also the scene's selected node.
			if (!(getParent().checkStyle(STYLE_FOCUS_OBJECT))
				&& getParent().checkStyle(STYLE_CONTAINS_SUBFOCUSABLE))
			{
				subfocusedChild = true;
			}
		}

		if (rs.isSelected() || (subfocusedChild && this.getParent() == getScene().getSelection().getSelectedNode()))
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean alwaysCheckCache()
	{
		// If it's selectable then also always check cache
		if (isSelectable())
		{
			return true;
		}
		return false;
	}
}
