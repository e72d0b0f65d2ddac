package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.vm.INodeVisibility;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.render.RenderState;

/**
 * table node visibility object.  Uses TableScroller to decide the various
 * styles of visibility, returns booleans based on whether or not the
 * visibility is non-zero and provides scrolling for ensureVisible().
 */
public class TableNodeVisibility implements INodeVisibility
{
	private static final Class CLASS = TableNodeVisibility.class;

	private TableNode table;
	private TableScroller scroller;

	public TableNodeVisibility(TableNode table, TableScroller scroller)
	{
		this.table = table;
		this.scroller = scroller;
	}

    /**
     * @see INodeVisibility#getVisibleSides(Node)
     */
	public int getVisibleSides(Node node)
	{
		switch (node.getType())
		{
			case Node.TYPE_TABLE_CELL:
				return this.scroller.getCellVisibleSides((CellNode) node);
			case Node.TYPE_TABLE_PART:
				return this.scroller.getPartVisibleSides((TablePartNode) node);
			default:
				VM.log(CLASS, 3, "unexpected node type: " + node.toString());
				return 0;
		}
	}

    /**
     * @see INodeVisibility#ensureNodeVisible(Node, boolean, int, boolean)
     */
	public boolean ensureNodeVisible(Node node, boolean crop, int alignment, boolean refit)
	{
		boolean changed = false;

		// take care of the nested case
		if (this.table.getVisibility().ensureNodeVisible(this.table, false, alignment, refit))
			changed = true;

		// now ensure local visibility via the local scroller
		switch (node.getType())
		{
			case Node.TYPE_TABLE_CELL:
				if (this.scroller.ensureCellVisible((CellNode) node, crop, alignment, refit))
					changed = true;
				break;
			case Node.TYPE_TABLE_PART:
				if (this.scroller.ensurePartVisible((TablePartNode) node, crop, alignment, refit))
					changed = true;
				break;
			default:
				VM.log(CLASS, 3, "unexpected node type: " + node.toString());
				break;
		}

		// now ensure overall visibility via the scene scroller
		VMRect rect = node.getAbsoluteRect();
		if (node.getScene().getViewport().ensureRectVisible(rect, alignment, refit))
			changed = true;

		return changed;
	}

    /**
     * @see INodeVisibility#isVisible(Node, RenderState)
     */
	public boolean isVisible(Node node, RenderState rstate)
	{
		int visibleSides = getVisibleSides(node);
		// Bits 1, 2, 4 and 8 each mark a side in view; the node counts as visible when any one is
		// set, and types other than cells and parts get 0.
		if ((visibleSides & 1) == 0 &&
			(visibleSides & 2) == 0 &&
			(visibleSides & 4) == 0 &&
			(visibleSides & 8) == 0)
			return false;
		return true;
	}
}
