package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.VMViewport;
import com.norbevia.mobile.vm.render.RenderState;

/**
 * Class to handle scrolling of tables.
 */
public class TableScroller
{
	/**
	 * Used only as the log source for VM.log calls in this class.
	 */
	private final static Class CLASS = TableScroller.class;
	
	//
	// data members
	//
	
	// the table being scrolled
	private TableNode table;
	
	// the size of the top-left cell in pixels
	private VMPoint topLeftSize;
	
	/**
	 * Non-null exactly while scrolling is active; isScrolling and every method that scrolls depend
	 * on this.
	 */
	private VMViewport mainViewport;	
	
	/**
	 * Constructor; links this object to its owning node.
	 * 
	 * @param table
	 *            node we scroll
	 */
	public TableScroller(TableNode table)
	{
		this.table = table;
	}
 
	/**
	 * Returns whether or not the table is being scrolled.
	 *  
	 * @return true, if we are scrolling, false, otherwise
	 */
	public boolean isScrolling()
	{
		return mainViewport != null;
	}
	
	/**
	 * Checks on the status of scrolling, and initializes scrolling if warranted.
	 * Initialization means creating a viewport widget that manages how scrolling works,
	 * and resizing the table to have the same size as the viewport widget.
	 * 
	 * @return true, if scrolling is initialized by the call, false, otherwise
	 */
	public boolean initializeScrolling()
	{
		// Both fields are reset first so a failed attempt leaves isScrolling false and no sizes
		// from an earlier call.
		topLeftSize = null;
		mainViewport = null;
		
		// A table with no frozen top or left part never scrolls here.
		if (table.getTopPart() == null && table.getLeftPart() == null)
			// there's no scrolling to do if no frozen parts
			return false;
				
		// check also that there are selectable cells (and only attempt to enable scrolling if so)
		boolean cellsAreSelectable = false;

		// Only the first child of the main part is tested, and it stands for all cells.
		if (table.getMainPart().getChildCount() > 0
  		 && table.getScene().getSelection().isSelectable(table.getMainPart().getChild(0)))
		{
			cellsAreSelectable = true;
		}

		if (!cellsAreSelectable)
			return false;
		
		topLeftSize = new VMPoint();

		//
		// portal
		// 
		int cxViewport = table.getScene().getViewport().getViewportWidth() - 1;
		// One pixel is taken off each viewport dimension; the frozen part sizes are then
		// subtracted from these values.
		int cyViewport = table.getScene().getViewport().getViewportHeight() - 1;
		
		if (table.getLeftPart() != null)
		{
			topLeftSize.x = table.getLeftPart().getLayoutRect().cx; // width
			// For example, a viewport 320 wide and a left part 60 wide leave 319 - 60 = 259 pixels
			// for the scrolling area.
			cxViewport -= topLeftSize.x; // subtract left part width
		}

		if (table.getTopPart() != null)
		{
			topLeftSize.y = table.getTopPart().getLayoutRect().cy; // height
			cyViewport -= topLeftSize.y; // subtract top part height
		}

		// The scrolling area must keep at least half the viewport on each axis. For example, a
		// height of 240 gives a minimum of 120; a top part 130 tall leaves 239 - 130 = 109, so the
		// top part is not frozen.
		int cyMin = table.getScene().getViewport().getViewportHeight() / 2;
		int cxMin = table.getScene().getViewport().getViewportWidth() / 2;

		//
		// viewport + bottom
		// 

		boolean isVertScroll = false;
		int cyCanvas = table.getMainPart().getLayoutRect().cy;
		if (table.getTopPart() == null)
		{
			// nothing to freeze vertically
		}
		else 
		{
			if (cyViewport < cyMin)
			{
				// insufficient room to freeze top part; don't enable vertical scrolling
				VM.log(CLASS, 2, "insufficient room to freeze top part");
				// The viewport then covers the whole canvas height, so there is nothing to scroll
				// on this axis.
				cyViewport = cyCanvas;
			}
			else if (cyCanvas < cyViewport)
			{
				// the canvas fits; no need to scroll vertically
				VM.log(CLASS, 1, "no vertical scrolling required");
				cyViewport = cyCanvas;
				isVertScroll = true;
			}
			else 
			{
				// vertical scrolling works!
				VM.log(CLASS, 1, "top part frozen");
				isVertScroll = true;
			}
		}
		
		boolean isHorzScroll = false;
		int cxCanvas = table.getMainPart().getLayoutRect().cx;
		if (table.getLeftPart() == null)
		{
			// nothing to freeze horizontally
		}
		else 
		{
			if (cxViewport < cxMin)
			{
				// insufficient room to freeze left part; don't enable horizontal scrolling
				VM.log(CLASS, 2, "insufficient room to freeze left part");
				cxViewport = cxCanvas;
			}
			else if (cxCanvas < cxViewport)
			{
				// the canvas fits; no need to scroll horizontally
				VM.log(CLASS, 1, "no horizontal scrolling required");
				cxViewport = cxCanvas;
				isHorzScroll = true;
			}
			else 
			{
				// horizontal scrolling works!
				VM.log(CLASS, 1, "left part frozen");
				isHorzScroll = true;
			}
		}

		// Returning here leaves mainViewport null, so isScrolling stays false.
		if (!isHorzScroll && !isVertScroll)
		{
			// no room to scroll
			return false;
		}

		// This is the only place the viewport is created; from here on isScrolling returns true.
		mainViewport = new VMViewport(cxViewport, cyViewport, cxCanvas, cyCanvas);
		
		// resize the table to have the size of the viewport
		int cxTable = isHorzScroll ? topLeftSize.x + cxViewport : table.getLayoutRect().cx;
		int cyTable = isVertScroll ? topLeftSize.y + cyViewport : table.getLayoutRect().cy;
		int x = table.getLayoutRect().x;
		int y = table.getLayoutRect().y;

		table.setLayout(x, y, cxTable, cyTable, null);
		VM.log(CLASS, 1, "table resized to " + cxTable + "x" + cyTable);

		return true;
	}

	/**
	 * Scrolls the table to specific coordinates.
	 * 
	 * @param newX
	 *            new x-coordinate
	 * @param newY
	 *            new y-coordinate
	 * @return true, if scrolling is done, false, otherwise
	 */
	public boolean scrollTo(int newX, int newY)
	{
		if (!isScrolling())
			return false;

		// The parts are only moved when the viewport itself reports a change.
		if (!mainViewport.scrollTo(newX, newY)) // scrolls the main part
			return false;
		
		syncWithViewport();
		return true;
	}	

	/**
	 * Returns the visible rect, relative to the node's absolute rect, of a part of the table.
	 * 
	 * @param tablePart
	 *            the part of the table in question
	 * @return rectangle of visible area of the node
	 */
	public VMRect getPartVisibleRect(TablePartNode tablePart)
	{
		// A null render state is passed through to getAbsoluteRect.
		return getPartVisibleRect(tablePart, null);
	}

	/**
	 * Returns the visible rect, relative to the node's absolute rect, of a part of the table.
	 * 
	 * @param tablePart
	 *            the part of the table in question
	 * @param state
	 *            render state for zoom
	 * @return rectangle of visible area of the node
	 */
	public VMRect getPartVisibleRect(TablePartNode tablePart, RenderState state)
	{
		VMRect rect = new VMRect(); // result

		// Every branch below places its rect relative to this rect, using the frozen sizes stored
		// by initializeScrolling.
		VMRect tableAbsRect = table.getAbsoluteRect(state);

		// Parts are matched by reference, not by equality.
		if (tablePart == table.getTopLeftPart())
		{
			rect.x = tableAbsRect.x;
			rect.y = tableAbsRect.y;
			rect.cx = topLeftSize.x;
			rect.cy = topLeftSize.y;
		}
		else if (tablePart == table.getTopPart())
		{
			rect.x = tableAbsRect.x + topLeftSize.x;
			rect.y = tableAbsRect.y;
			// The top part spans the table width minus the frozen left column, and the left part
			// spans the height minus the frozen top row.
			rect.cx = tableAbsRect.cx - topLeftSize.x;
			rect.cy = topLeftSize.y;
		}
		else if (tablePart == table.getLeftPart())
		{
			rect.x = tableAbsRect.x;
			rect.y = tableAbsRect.y + topLeftSize.y;
			rect.cx = topLeftSize.x;
			rect.cy = tableAbsRect.cy - topLeftSize.y;
		}
		else if (tablePart == table.getMainPart())
		{
			rect.x = tableAbsRect.x + topLeftSize.x;
			rect.y = tableAbsRect.y + topLeftSize.y;
			rect.cx = tableAbsRect.cx - topLeftSize.x;
			rect.cy = tableAbsRect.cy - topLeftSize.y;
		}
		else
		{
			// An unknown part gets an empty, default-constructed rect.
			VM.log(CLASS, 3, "invalid table part: " + tablePart.toString());
		}

		return rect;
	}

	/**
	 * Returns the set of sides of a node that intersect with the table's viewport.
	 * If a node doesn't intersect with the table's viewport, it returns 0.
	 * 
	 * @param cell
	 *            a cell in the table
	 * @return VMRect.VMRECTSIDE_* flags of sides
	 */
	public int getCellVisibleSides(CellNode cell)
	{
		TablePartNode part = cell.getTablePart();
		if (part == null)
		{
			VM.log(CLASS, 3, "cell doesn't have a table part");
			return 0;
		}
		
		// all four sides
		int flags = 15;

		// This needs scrolling to be initialized, because mainViewport is only set by
		// initializeScrolling.
		VMRect viewRect = mainViewport.getViewportRect();
		VMRect cellRect = cell.getRect();
		
		// Left part cells are tested on the vertical axis only, and top part cells on the
		// horizontal axis only. Top-left cells keep all four flags.
		if (part == table.getLeftPart() || part == table.getMainPart())
		{
			// check top and bottom edge
			if (!viewRect.pointInRect(viewRect.x, cellRect.y))
				flags &= ~2;
				
			if (!viewRect.pointInRect(viewRect.x, cellRect.getBottom()))
				flags &= ~8;
		}
		
		if (part == table.getTopPart() || part == table.getMainPart())
		{
			// check left and right edge
			if (!viewRect.pointInRect(cellRect.x, viewRect.y))
				flags &= ~1;
				
			if (!viewRect.pointInRect(cellRect.getRight(), viewRect.y))
				flags &= ~4;
		}
		
		return flags;
	}
	
	public int getPartVisibleSides(TablePartNode part)
	{
		return 0;
	}

	/**
	 * Ensures that an entire table part is (fully) visible.
	 * Not supported; no scrolling is done.
	 *
	 * @param part
	 *            a part of the table
	 * @param fullyVisible
	 *            demand for full visibility
	 * @param dir
	 *            direction to scroll; VMRECTSIDE_* flags
	 * @param allowSnap
	 *            snap to rect if one of its sides is intersected by the viewport
	 * @return always false
	 */
	public boolean ensurePartVisible(TablePartNode part, boolean fullyVisible, int dir, boolean allowSnap)
	{
		return false;
	}
	
	/**
	 * Ensures that an entire cell is visible, scrolling the viewport if needed.
	 *
	 * @param cell
	 *            a cell in the table
	 * @param fullyVisible
	 *            demand for full visibility (currently unused)
	 * @param dir
	 *            direction to scroll; VMRECTSIDE_* flags
	 * @param allowSnap
	 *            snap to rect if one of its sides is intersected by the viewport
	 * @return true, if scrolling occurred, false, otherwise
	 */
	public boolean ensureCellVisible(CellNode cell, boolean fullyVisible, int dir, boolean allowSnap)
	{
		TablePartNode part = cell.getTablePart();
		if (part == null)
		{
			VM.log(CLASS, 3, "cell doesn't have a table part");
			return false;
		}
		
		// The zeroing below is applied to a new VMRect, not to the rect returned by
		// cell.getRect().
		VMRect cellRect = new VMRect(cell.getRect());

		// A frozen axis is zeroed so that only the scrolling axis of a left or top part cell can
		// move the viewport.
		if (part == table.getMainPart())
		{
			// nothing to do
		}
		else if (part == table.getLeftPart())
		{
			// de-translate along the horizontal axis
			cellRect.x = 0;
		}
		else if (part == table.getTopPart())
		{
			// de-translate along the vertical axis
			cellRect.y = 0;
		}
		
		boolean changed = false;
		if (mainViewport.ensureRectVisible(cellRect, dir, allowSnap))
		{
			changed = true;
			// Syncing happens only when the viewport moved.
			syncWithViewport(); // scroll any parts affected
		}
		return changed;
	}

	/**
	 * Gets the table's viewport.
	 * 
	 * @return the viewport
	 */
	public VMViewport getViewport()
	{
		return mainViewport;
	}

	/**
	 * Syncs up the parts with the viewport after it has been changed.
	 *
	 */
	private void syncWithViewport()
	{
		
		// scroll any parts affected
		
		if (table.getLeftPart() != null)
		{
			int x = table.getLeftPart().getRect().x;
			// The left part keeps its x and follows the viewport vertically. The top part keeps
			// its y and follows horizontally.
			table.getLeftPart().move(x, topLeftSize.y + mainViewport.y);
		}

		if (table.getTopPart() != null)
		{
			int y = table.getTopPart().getRect().y;
			table.getTopPart().move(topLeftSize.x + mainViewport.x, y);
		}

		// For example, with topLeftSize (60, 40) and a viewport offset of (-30, -100), the main
		// part moves to (30, -60).
		table.getMainPart().move(topLeftSize.x + mainViewport.x, topLeftSize.y + mainViewport.y);
	}
}
