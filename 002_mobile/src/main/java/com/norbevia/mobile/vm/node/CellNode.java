/*
 * Table cell node that records its grid position and spans, and hands table-wide matters to the
 * owning table, which it reaches through its table-part parent. Selection, key handling,
 * visibility and one style bit come from that table when the cell sits in one, and fall back to
 * plain node behaviour otherwise. Painting draws the cell border, a pixel larger for inner cells,
 * plus an optional corner mark. Off-screen cells of a non-scrolling table are not painted.
 */
package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.IKeyHandler;
import com.norbevia.mobile.vm.INodeVisibility;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMColor;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.VMScene;
import com.norbevia.mobile.vm.render.RenderState;

public class CellNode extends Node
{
	private static final Class CLASS = CellNode.class;

	/**
	 * Default cap on a cell's width in data tables, scaled by the zoom in getMaxSize.
	 */
	public static final int MAX_DATATABLE_CELL_WIDTH = 560;
	private static final int CX_MARK = 8;
	
	/**
	 * The grid position stays -1 until setColumnAndRow assigns it.
	 */
	private int column = -1;
	private int row = -1;
	private int colspan;
	private int rowspan;

	public CellNode(int colspan, int rowspan)
	{
		super(3, 16);
		this.colspan = colspan;
		this.rowspan = rowspan;
	}

	public CellNode(CellNode other)
	{
		super(other);
		this.column = other.column;
		this.row = other.row;
		this.colspan = other.colspan;
		this.rowspan = other.rowspan;
		// The copy keeps position and spans but drops the style bits in mask 4032.
		clearStyle(4032, false);
	}
	
	/**
	 * Returns a table only when the cell sits directly in a TYPE_TABLE_PART part whose parent is TYPE_TABLE;
	 * any other nesting gives null.
	 */
	public TableNode getTable()
	{
		if ( (getParent() != null) && (getParent().getType() == TYPE_TABLE_PART) ) {
			TablePartNode tp = (TablePartNode)getParent();
			if ( (tp.getParent() != null) && (tp.getParent().getType() == TYPE_TABLE) ) {
				TableNode t = (TableNode)tp.getParent();
				return t;
			}
			return null;
		}
		return null;
	}
	
	public TablePartNode getTablePart()
	{
		if ( (getParent() != null) && (getParent().getType() == TYPE_TABLE_PART) ) {
			TablePartNode tp = (TablePartNode)getParent();
			return tp;
		}
		return null;
	}
	
	public void setSpans(int colspan, int rowspan)
	{
		this.colspan = colspan;
		this.rowspan = rowspan;
	}

	public void setColumnAndRow(int column, int row)
	{
		this.column = column;
		this.row = row;
	}
	
	public int getColumn()
	{
		return column;
	}
	
	public int getRow()
	{
		return row;
	}
	
	public int getColspan()
	{
		return colspan;
	}
	
	public int getRowspan()
	{
		return rowspan;
	}

	/**
	 * Both reduce methods stop at 1, so a span of 1 or less is left unchanged.
	 */
	public void reduceRowSpan()
	{
		if (rowspan > 1)
			rowspan--;
	}
	public void reduceColumnSpan()
	{
		if (colspan > 1)
			colspan--;
	}
	
	public boolean hasTextNodeChild() {
		for (int i=0; i<getChildCount(); ++i) {
			if (getChild(i) instanceof TextNode)
				return true;
		}
		return false;
	}	
	
	public final boolean checkStyle(int mask)
	{
		// this style is taken from the owning table
		if ( (mask == 4096) && (getTable() != null) ) {
			return getTable().checkStyle(mask);
		}
		// A cell outside a table, or any other mask, uses the cell's own style bits.
		return super.checkStyle(mask);
	}

	
	public VMPoint getMaxSize(RenderState renderState)
	{
		TableNode table = getTable();
		boolean layout = (table != null && table.checkStyle(STYLE_TABLE_LAYOUT));
		
		int cx;
		// An explicit width from the render state wins. Otherwise table-layout mode gives 0 and
		// other cells get 560 scaled by zoom, so a zoom of 1.5 gives 840.
		if (renderState.getWidth(this) > 0) {
			cx = renderState.getWidth(this);
		} else if (layout) {
			cx = 0;
		} else {
			cx = (int)(MAX_DATATABLE_CELL_WIDTH * renderState.getZoomScale());
		}
		
		VMPoint maxSize = new VMPoint(cx, 0);
		
		// empty cells aren't allowed unless in table-layout mode
		if (!layout)
			maxSize.x = Math.max(10, maxSize.x);
		
		return maxSize;
	}
	public void setPreferredSize(int cx, int cy, RenderState renderState)
	{
		// An explicit width overrides the requested one, and the size is then passed to
		// ensureMinimumSize on the layout rect.
		if (renderState.getWidth(this) > 0) {
			cx = renderState.getWidth(this);
		}
		getLayoutRect().ensureMinimumSize(cx, cy);
	}

	public int getMargin()
	{
		return 0;
	}
	
	public void onPaintEnd(RenderState renderState)
	{
		VMRect rect = getRenderRect(renderState);
		
		int x = 0, y = 0, cx = rect.cx, cy = rect.cy;
		
		TableNode t = getTable();
		// Outside layout mode, inner cells draw one pixel wider and taller so neighbouring borders
		// overlap and never double up. A cell outside a table skips this step.
		if ( (t != null) && !t.checkStyle(STYLE_TABLE_LAYOUT) ) {
			if (!isLastColumn())
				cx++;
			if (!isLastRow())
				cy++;
		}
		
		int borders[] = renderState.getBorderColors();
		renderState.painter.drawRect(renderState.getBorderDisplay(), borders, x, y, cx, cy);
		
		// draw a small triangular mark in the top right corner
		if (checkStyle(STYLE_MARKED)) {
			renderState.painter.setColor(VMColor.MARK_COLOR);
			int mark = rect.cx;
			// Each row i from 1 to 7 draws a line that ends at the right edge and starts 8-i
			// pixels left of it, so the rows shorten from 7 pixels to 1 and form a triangle.
			for (int i=1; i<CX_MARK; i++) {
				int xx = mark - (CX_MARK - i);
				renderState.painter.drawLine(xx, i, mark, i);
			}
		}
	}
	
	public Node createFocusTree(Node firstcell, int focus, VMScene.Hints hints)
		throws CMException
	{
		Node tree = null;

		// Focus 1 builds a row focus table and focus 2 a column one; any other value is logged and
		// returns null.
		switch (focus) {
		case 1:
			tree = RowColumnFocusBuilder.buildRowFocusTable(firstcell, hints, this);
			break;
		case 2:
			tree = RowColumnFocusBuilder.buildColumnFocusTable(firstcell, hints, this);
			break;
		default:
			VM.log(CLASS, 3, "unsupported table cell focus");
		}

		return tree;
	}

	public Node cloneNode()
	{
		return new CellNode(this);
	}

	/**
	 * Only cells of a table that is not in table-layout mode can be selected.
	 */
	public boolean isSelectable()
	{
		TableNode table = getTable();
		if (table == null)
			return false;
		if (table.checkStyle(STYLE_TABLE_LAYOUT))
			return false;
		else
			return true;
	}
	
	public INodeVisibility getVisibility() {
		TableNode table = getTable();
		if (table == null)
			return super.getVisibility();
		else
			return table.getTableVisibility();
	}

	public IKeyHandler getKeyHandler() {
		TableNode table = getTable();
		if (table == null)
			return super.getKeyHandler();
		else
			return table.getTableKeyHandler();
	}
	
	public String getLogLine(int format, VMRect clipRect, boolean relative, RenderState renderState)
	{
		StringBuffer sb = new StringBuffer();

		if (format == VM.LOGTREEFORMAT_CSV) {
			sb.append("cell\"");
		}
		else {
			sb.append("cell " + column + "," + row + " ");
			if ( (colspan != 1) || (rowspan != 1) )
				sb.append("span=" + CMStringHelper.formatPoint(colspan, rowspan) + " ");
		}

		sb.append(super.getLogLine(format, clipRect, relative, renderState));
		return sb.toString();
	}
	
	public void paint(RenderState renderState) throws CMException
	{
		TableNode table = getTable();
		// Cells outside a table, cells in a scrolling table and cells painted during exec mode 11
		// always paint; otherwise a cell paints only when it is visible.
		if ( (table == null) || table.isScrolling() || (renderState.getExec() == 11) ) {
			super.paint(renderState);
		} else {
			if (isVisible(renderState))
				super.paint(renderState);
		}
	}

	/**
	 * Needs a table; onPaintEnd calls this only after checking that getTable is not null.
	 */
	private boolean isLastColumn()
	{
		TableNode table = getTable();
		if (getColumn() == table.getColumnCount()-1)
			return true;
		return false;
	}

	private boolean isLastRow()
	{
		TableNode table = getTable();
		if (getRow() == table.getRowCount()-1)
			return true;
		return false;
	}

}
