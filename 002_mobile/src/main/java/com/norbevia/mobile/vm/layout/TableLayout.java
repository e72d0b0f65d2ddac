package com.norbevia.mobile.vm.layout;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.node.CellNode;
import com.norbevia.mobile.vm.node.TableNode;
import com.norbevia.mobile.vm.node.TablePartNode;
import com.norbevia.mobile.vm.render.RenderState;

public class TableLayout implements ILayout
{
	private static final Class CLASS = TableLayout.class;

	/**
	 * Upper limit on a text cell's column width, scaled by the zoom factor before use.
	 */
	private static final double MAX_CELL_WIDTH = 560.0;

	private static TableLayout singleton = null;

	public static TableLayout instance()
	{
		if (singleton == null)
			singleton = new TableLayout();
		return singleton;
	}

	public void layout(Node node, RenderState state, int x, int y) throws CMException
	{
		TableNode table = (TableNode)node;

		TablePartNode topLeftPart = table.getTopLeftPart();
		TablePartNode topPart = table.getTopPart();
		TablePartNode leftPart = table.getLeftPart();
		TablePartNode mainPart = table.getMainPart();
		// The main part is required; the other three parts are optional and are skipped when null.
		if (mainPart == null)
		{
			throw new CMException(1202, "table has no main part");
		}

		// first step: layout the parts of the table totally oblivious of each other (but they must not complain of each other)
		if (topLeftPart != null)
		{
			topLeftPart.layout(state, 0, 0);
		}
		if (topPart != null)
		{
			topPart.layout(state, 0, 0);
		}
		if (leftPart != null)
		{
			leftPart.layout(state, 0, 0);
		}
		// Each part is laid out at the origin on its own; row heights and column widths are worked
		// out only after all parts are measured.
		mainPart.layout(state, 0, 0);

		// second step: now that everything has been laid out, compute the heights and widths of the table,
		// i.e. the max of each row and of each column.
		// Note that I might incur a lot of overhead here by finding the tallest node for a row and the widest
		// node on a column, then positioning those cells, then positioning every other cell with no reference
		// to the tallest node for the row etc. We should probably keep the pointer to those nodes, so we
		// don't have to look for them when positioning the cell's content. It would even be better if those
		// nodes could be laid out with the given horizontal and vertical dimension, their height would align
		// with that computed.
		if (topLeftPart != null)
		{
			TableLayout.updateHeightsAndWidths(table, topLeftPart, state);
		}
		if (topPart != null)
		{
			TableLayout.updateHeightsAndWidths(table, topPart, state);
		}
		if (leftPart != null)
		{
			TableLayout.updateHeightsAndWidths(table, leftPart, state);
		}
		TableLayout.updateHeightsAndWidths(table, mainPart, state);

		if (VM.wouldLog(TableLayout.CLASS, 0))
		{
			VM.log(TableLayout.CLASS, 0, "table geometries:");
			for (int i = 0; i < table.getRowCount(); i++)
			{
				VM.log(TableLayout.CLASS, 0, "- row [" + i + "].height=" + table.getRowHeight(i));
			}
			for (int i = 0; i < table.getColumnCount(); i++)
			{
				VM.log(TableLayout.CLASS, 0, "- column [" + i + "].width=" + table.getColumnWidth(i));
			}
		}

		// third step: now that we know the heights and the widths of the rows and columns, position the cells accordingly
		if (topLeftPart != null)
		{
			TableLayout.positionCells(table, topLeftPart, state, 0, 0, false);
		}
		if (topPart != null)
		{
			TableLayout.positionCells(table, topPart, state, 0, 0, false);
		}
		if (leftPart != null)
		{
			TableLayout.positionCells(table, leftPart, state, 0, 0, false);
		}
		// The main part is placed last, and the table's final size is taken from its right and
		// bottom edges.
		TableLayout.positionCells(table, mainPart, state, 0, 0, false);

		int margin = table.getMargin();
		table.setLayout(
				x + margin, 
				y + margin, 
				mainPart.getLayoutRect().getRight(), 
				mainPart.getLayoutRect().getBottom(), 
				state);
	}

	private static void updateHeightsAndWidths(TableNode table, TablePartNode part, RenderState state)
	{
		for (int i = 0; i < part.getChildCount(); i++)
		{
			CellNode cell = (CellNode)part.getChild(i);
			TableLayout.updateHeights(table, cell);
			TableLayout.updateWidths(table, cell, state);
		}
	}

	private static void updateHeights(TableNode table, TablePartNode part)
	{
		for (int i = 0; i < part.getChildCount(); i++)
		{
			CellNode cell = (CellNode)part.getChild(i);
			TableLayout.updateHeights(table, cell);
		}
	}

	private static void updateHeights(TableNode table, CellNode cell)
	{
		int rowspan = Math.max(cell.getRowspan(), 1);
		// Only cells that span a single row set a row height; spanning cells take the combined
		// height of the rows they cover.
		int cy = (cell.getChildCount() > 0) ? cell.getLayoutRect().cy / rowspan : 0;
		if (rowspan == 1)
		{
			table.updateRowHeight(cell.getRow(), cy);
		}
	}

	private static void updateWidths(TableNode table, CellNode cell, RenderState state)
	{
		int colspan = Math.max(cell.getColspan(), 1);
		int defaultCX = cell.getLayoutRect().cx / colspan;
		int cx;

		if (cell.hasTextNodeChild())
		{
			// Text cells are capped at MAX_CELL_WIDTH times the zoom unless the cell has a set
			// width or the table carries STYLE_TABLE_LAYOUT.
			if (state.getWidth(cell) > 0 || table.checkStyle(Node.STYLE_TABLE_LAYOUT))
				cx = defaultCX;
			else
				cx = Math.min((int)(MAX_CELL_WIDTH * state.getZoomScale()), defaultCX);
		}
		else
			cx = defaultCX;

		// Cells that span several columns do not set a column width.
		if (colspan == 1)
		{
			table.updateColumnWidth(cell.getColumn(), cx);
		}
	}

	private static void positionCells(TableNode table, TablePartNode part, RenderState state, int x, int y, boolean layoutEnd)
	{
		// A part's origin is the sum of the heights and widths of the rows and columns before its
		// first row and column.
		for (int i = 0; i < part.getStartRow(); i++)
		{
			y += table.getRowHeight(i);
		}
		for (int i = 0; i < part.getStartColumn(); i++)
		{
			x += table.getColumnWidth(i);
		}

		if (VM.wouldLog(TableLayout.CLASS, 0))
		{
			VM.log(TableLayout.CLASS, 0, "part starts at " + CMStringHelper.formatPoint(x, y));
		}

		// Cell positions are stored relative to the part's origin; the part rect starts at size 1
		// and grows to cover every cell.
		VMRect partRect = new VMRect(x, y, 1, 1);

		for (int i = 0; i < part.getChildCount(); i++)
		{
			CellNode cell = (CellNode)part.getChild(i);

			VMRect cellExtent = new VMRect();

			cellExtent.x = x;
			for (int colIndex = part.getStartColumn(); colIndex < cell.getColumn(); colIndex++)
			{
				cellExtent.x += table.getColumnWidth(colIndex);
			}

			cellExtent.y = y;
			for (int rowIndex = part.getStartRow(); rowIndex < cell.getRow(); rowIndex++)
			{
				cellExtent.y += table.getRowHeight(rowIndex);
			}

			// Spans are clipped to the table's edge so the width and height lookups never pass the
			// last column or row.
			int colspan = Math.min(Math.max(cell.getColspan(), 1), table.getColumnCount() - cell.getColumn());
			for (int span = 0; span < colspan; span++)
			{
				cellExtent.cx += table.getColumnWidth(cell.getColumn() + span);
			}
			int rowspan = Math.min(Math.max(cell.getRowspan(), 1), table.getRowCount() - cell.getRow());
			for (int span = 0; span < rowspan; span++)
			{
				cellExtent.cy += table.getRowHeight(cell.getRow() + span);
			}

			cell.setLayout(cellExtent.x - partRect.x, cellExtent.y - partRect.y, cellExtent.cx, cellExtent.cy, state);
			if (layoutEnd)
			{
				cell.transferToRenderRect(state.isZoomed());
			}

			int cx = cellExtent.getRight() - partRect.x;
			int cy = cellExtent.getBottom() - partRect.y;
			partRect.cx = Math.max(partRect.cx, cx);
			partRect.cy = Math.max(partRect.cy, cy);
		}

		part.setLayout(partRect.x, partRect.y, partRect.cx, partRect.cy, state);
		if (layoutEnd)
		{
			part.transferToRenderRect(state.isZoomed());
		}
	}

	/**
	 * Second pass: only row heights are recomputed (column widths are kept), then cells are placed
	 * again and their render rects are set.
	 */
	public void layout2(Node node, RenderState state, int x, int y) throws CMException
	{
		TableNode table = (TableNode)node;

		TablePartNode topLeftPart = table.getTopLeftPart();
		TablePartNode topPart = table.getTopPart();
		TablePartNode leftPart = table.getLeftPart();
		TablePartNode mainPart = table.getMainPart();

		if (topLeftPart != null)
		{
			TableLayout.updateHeights(table, topLeftPart);
		}
		if (topPart != null)
		{
			TableLayout.updateHeights(table, topPart);
		}
		if (leftPart != null)
		{
			TableLayout.updateHeights(table, leftPart);
		}
		TableLayout.updateHeights(table, mainPart);

		if (topLeftPart != null)
		{
			TableLayout.positionCells(table, topLeftPart, state, 0, 0, true);
		}
		if (topPart != null)
		{
			TableLayout.positionCells(table, topPart, state, 0, 0, true);
		}
		if (leftPart != null)
		{
			TableLayout.positionCells(table, leftPart, state, 0, 0, true);
		}
		TableLayout.positionCells(table, mainPart, state, 0, 0, true);

		// Unlike layout(), the table's own margin is not added to x and y here.
		table.setLayout(x, y, mainPart.getLayoutRect().getRight(), mainPart.getLayoutRect().getBottom(), state);
	}

	public int layoutType()
	{
		return ILayout.LAYOUTTYPE_TABLE;
	}

}
