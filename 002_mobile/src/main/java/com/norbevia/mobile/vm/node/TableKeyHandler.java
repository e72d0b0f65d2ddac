package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.vm.IKeyHandler;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.Selection;
import com.norbevia.mobile.vm.VM;

public class TableKeyHandler implements IKeyHandler {
	private final Class CLASS = TableKeyHandler.class;
	private TableNode table;
	private int lastRow;
	private int lastColumn;

	public TableKeyHandler(TableNode t) {
		table = t;
		lastRow = -1;
		lastColumn = -1;
	}

	public boolean sendKey(int key, int auxData) {
		Selection selection = table.getScene().getSelection();
		if (selection.getSelectedNode() != null && selection.getSelectedNode().getType() == Node.TYPE_TABLE_CELL) {
			CellNode cell = (CellNode) selection.getSelectedNode();
			// we remember the last row and column that we wanted to go to since there may be
			// multiple cells per row
			if (lastRow == -1 || lastRow < cell.getRow() || lastRow >= cell.getRow() + cell.getRowspan()) {
				lastRow = cell.getRow();
			}
			if (lastColumn == -1 || lastColumn < cell.getColumn() || lastColumn >= cell.getColumn() + cell.getColspan()) {
				lastColumn = cell.getColumn();
			}
			// outside spot tables, next/previous keys move down/up
			if (!table.checkStyle(Node.STYLE_TABLE_LAYOUT)) {
				switch (key) {
					case 3:
						key = 8;
						break;
					case 4:
						key = 7;
						break;
				}
			}
			boolean handledKeypress = false;
			int visibleSides = cell.getVisibility().getVisibleSides(cell);
			boolean shouldScrollPage = false;
			// Bits 4, 1, 8 and 2 of the visible sides answer keys 2, 1, 8 and 7; a hidden side
			// makes the key return false so the page can scroll.
			if (cell.hasNestedTable()) { // nested table: a key toward a hidden side scrolls the page instead
				switch (key) {
					case 2:
						if ((visibleSides & 4) == 0)
							shouldScrollPage = true;
						break;

					case 1:
						if ((visibleSides & 1) == 0)
							shouldScrollPage = true;
						break;

					case 8:
						if ((visibleSides & 8) == 0)
							shouldScrollPage = true;
						break;

					case 7:
						if ((visibleSides & 2) == 0)
							shouldScrollPage = true;
						break;

				}

			}
			if (!shouldScrollPage) { // if nested table wants to scroll, ignore all other keypresses
				switch (key) {
					case 8:
						// Arrow moves eat the key even when no cell is found, so focus never
						// leaves the table on an edge.
						handledKeypress = moveSelection(selection, true, cell.getRow() + cell.getRowspan(), lastColumn, 1);
						break;
					case 2:
						handledKeypress = moveSelection(selection, true, lastRow, cell.getColumn() + cell.getColspan(), -1);
						break;
					case 1:
						handledKeypress = moveSelection(selection, true, lastRow, cell.getColumn() - 1, 1);
						break;
					case 7:
						handledKeypress = moveSelection(selection, true, cell.getRow() - 1, lastColumn, -1);
						break;
					case 5:
						// Home and end use the main part's first and last child and return false
						// when nothing moves, letting the key reach other handlers.
						CellNode home = (CellNode) (table.getMainPart().getChild(0));
						handledKeypress = moveSelection(selection, false, home.getRow(), home.getColumn(), -1);
						break;
					case 6:
						CellNode end = (CellNode) (table.getMainPart().getChild(table.getMainPart().getChildCount() - 1));
						handledKeypress = moveSelection(selection, false, end.getRow(), end.getColumn(), 1);
						break;
					case 3:
						// next cell, wrapping to the start of the next row
						if (lastColumn + cell.getColspan() >= table.getColumnCount()) {
							handledKeypress = moveSelection(selection, false, lastRow + 1, 0, 1);
						} else {
							handledKeypress = moveSelection(selection, false, lastRow, lastColumn + cell.getColspan(), 1);
						}
						break;
					case 4:
						// previous cell, going to the previous row from the first column
						if (lastColumn == 0) {
							handledKeypress = moveSelection(selection, false, lastRow - 1, table.getColumnCount() - 1, -1);
						} else {
							handledKeypress = moveSelection(selection, false, lastRow, lastColumn - 1, -1);
						}
						break;

				}
			}

			return handledKeypress;

		} else {
			VM.log(CLASS, 3, "not selected table cell");
		}

		return false;
	}

	/**
	 * Selects the cell at the given row and column. Returns true when a new cell was selected,
	 * otherwise eatKeypress.
	 */
	private boolean moveSelection(Selection selection, boolean eatKeypress, int newRow, int newColumn, int dir) {
		if (newRow < 0 || newRow >= table.getRowCount()) { // new row is out of range - don't select anything
			return eatKeypress;
		}
		if (newColumn < 0 || newColumn >= table.getColumnCount()) { // new column is out of range - don't
			// select anything
			return eatKeypress;
		}
		VM.log(CLASS, 0, "target selected cell: row=" + newRow + ", col=" + newColumn);

		// select the new table cell
		CellNode cell = table.findTableCell(newRow, newColumn);

		if (cell == null) {
			return eatKeypress;
		}
		if (cell == selection.getSelectedNode()) {
			return eatKeypress;
		}
		selection.select(cell, dir, 1);
		return true;
	}
}
