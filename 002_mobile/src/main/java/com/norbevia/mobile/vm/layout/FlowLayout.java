/*
 * Arranges a node's children in rows like a simple flowing page. Each child is laid out once at
 * the origin, grouped into rows, placed row by row through a FlowContainer, and then shifted for
 * horizontal alignment. Absolutely positioned children are kept in a separate first row and only
 * enlarge the computed extent. One shared instance serves all nodes, and layout2 does nothing
 * because all the work happens in layout.
 */
package com.norbevia.mobile.vm.layout;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.FlowContainer;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.render.RenderState;

import java.util.Vector;

/**
 * Flowing layout involves laying out and positioning nodes as an earlier version of an HTML flowing page.  Flowing
 * layouts use a greedy algorithm, meaning that only one iteration of laying-out and size-of() computation is done.  Any
 * subsequent actions after size-of() will only have a position offset.
 */
public class FlowLayout implements ILayout
{

	private static FlowLayout singleton = null;

	/**
	 * Created on the first call and then returned to every caller.
	 */
	public static FlowLayout instance()
	{
		if (singleton == null)
		{
			singleton = new FlowLayout();
		}
		return singleton;
	}

	public void layout(Node node, RenderState state, int x, int y) throws CMException
	{
		int margin = node.getMargin();

		// A node without children takes its preferred size, offset by its own margin.
		if (node.getChildCount() == 0)
		{
			VMPoint size = node.getPreferredSize(state);
			node.setLayout(margin + x, margin + y, size.x, size.y, state);
		}
		else
		{
			// A new point, so widening it below does not change the point returned by
			// getPreferredSize.
			VMPoint alignSize = new VMPoint(node.getPreferredSize(state).x, node.getPreferredSize(state).y);

			Vector nodeRows = buildRows(node, state);

			VMPoint size = new VMPoint();
			flowRows(node, nodeRows, size, state);
			// buildRows always creates row 0, so elementAt(0) is the absolutely positioned row
			// even when it holds no nodes.
			flowAbsolutePositionedNodes(node, state, x, y, (NodeRow)nodeRows.elementAt(0), size);

			// With viewport layout or an explicit width, the preferred size is a minimum that only
			// grows to fit the content; otherwise the box takes exactly the flowed extent. E.g.
			// preferred width 320 and content width 250 give 320 in the first case and 250 in the
			// second.
			if (state.isLayoutToViewport() || state.getWidth(node) > 0)
			{
				if (size.x > node.getPreferredSize(state).x)
				{
					alignSize.x = size.x;
				}
				if (size.y > node.getPreferredSize(state).y)
				{
					alignSize.y = size.y;
				}
			}
			else
			{
				alignSize.x = size.x;
				alignSize.y = size.y;
			}

			horizontallyAlignRows(node, nodeRows, alignSize.x, alignSize.y, state);

			// Width is the aligned width, while height is the flowed content height.
			node.setLayout(margin + x, margin + y, alignSize.x, size.y, state);
			node.setTempLayoutCx(alignSize.x);
		}
	}

	/**
	 * Inner class used for sorting nodes in various rows
	 */
	private class NodeRow
	{
		/**
		 * Created on the first addNode, so a row that never received a node has null here; size()
		 * and getNode handle that.
		 */
		public Vector nodes;
		public VMPoint rowSize;

		public NodeRow()
		{
			this.rowSize = new VMPoint(0, 0);
		}

		public void addNode(Node node)
		{
			if (nodes == null)
			{
				this.nodes = new Vector();
			}
			nodes.addElement(node);
			// The child must already be laid out: widths add up and the row height is the tallest
			// child.
			VMRect nodeRect = node.getLayoutRect();
			rowSize.x = rowSize.x + nodeRect.cx;
			rowSize.y = Math.max(rowSize.y, nodeRect.cy);
		}

		public Node getNode(int nodePos)
		{
			// An index out of range, or a row with no nodes, yields null instead of an exception;
			// flowRows and flowAbsolutePositionedNodes skip null entries.
			try
			{
				return (Node)nodes.elementAt(nodePos);
			}
			catch (Exception e)
			{
				return null;
			}
		}

		public int size()
		{
			if (nodes == null)
			{
				return 0;
			}
			else
			{
				return nodes.size();
			}

		}

	}

	/**
	 * Create rows by sorting nodes with float right and left at the beginning 
	 * 
	 * @param node
	 * @param renderState
	 * @return
	 * @throws CMException
	 */
	private Vector buildRows(Node node, RenderState renderState) throws CMException
	{
		// Index 0 is reserved for absolutely positioned children and is always present; flowing
		// rows start at index 1.
		Vector nodeRows = new Vector();
		nodeRows.addElement(new NodeRow()); // row for floating posittion

		NodeRow currentRow = new NodeRow();
		boolean childPrevBlock = false;

		for (int i = 0; i < node.getChildCount(); i++)
		{
			Node child = node.getChild(i);
			// Each child is laid out at the origin first so its layout rect holds the size used by
			// addNode and flowRows.
			child.layout(renderState, 0, 0);

			if (child.checkStyle(Node.STYLE_LAYOUT_ABSOLUTE_POSITIONED))
			{
				((NodeRow)nodeRows.elementAt(0)).addNode(child); // use row 0
			}
			else
			{
				boolean isNewRow = false;
				// The first child of a row never breaks it, so an empty row is never added inside
				// the loop.
				if (currentRow.nodes != null)
				{
					// A block child gets a row to itself: the row breaks before it, and the next
					// child breaks after it. E.g. inline A, block B, inline C give rows [A], [B],
					// [C] after row 0.
					if (childPrevBlock || child.checkStyle(Node.STYLE_LAYOUT_DISPLAY_BLOCK))
					{
						isNewRow = true;
					}

					if (child.checkStyle(Node.STYLE_LAYOUT_NEXT_LINE)) // forced break
					{
						isNewRow = true;
					}
				}

				if (isNewRow)
				{
					nodeRows.addElement(currentRow);
					currentRow = new NodeRow();
				}

				currentRow.addNode(child);
				childPrevBlock = child.checkStyle(Node.STYLE_LAYOUT_DISPLAY_BLOCK);
			}
		}

		// The last row is added only if non-empty, so a node with only absolute children has just
		// row 0.
		if (currentRow.size() > 0)
		{
			nodeRows.addElement(currentRow);
		}

		nodeRows.trimToSize();

		return nodeRows;
	}

	/**
	 * Compute width and height needed.  Prior to this, we haven't actually moved anything into place.
	 * 
	 * @param node
	 * @param nodeRows
	 * @param size
	 * @param state
	 */
	private void flowRows(Node node, Vector nodeRows, VMPoint size, RenderState state)
	{
		boolean allowGrowX;
		int parentCX;
		// A maximum width of zero is passed to the container as allowGrowX with width 0; any other
		// maximum is passed as a fixed parent width.
		if (node.getMaxSize(state).x == 0)
		{
			allowGrowX = true;
			parentCX = 0;
		}
		else
		{
			allowGrowX = false;
			parentCX = node.getMaxSize(state).x;
		}

		FlowContainer flowContainer = new FlowContainer(
													0, 
													allowGrowX, 
													true, 
													0, 
													0, 
													parentCX, 
													0);

		for (int i = 1; i < nodeRows.size(); i++)
		{
			NodeRow curRow = (NodeRow)nodeRows.elementAt(i);
			for (int j = 0; j < curRow.size(); j++)
			{
				Node child = curRow.getNode(j);
				if (child != null)
				{
					// Half the child's margin pads each side unless the parent has an explicit
					// width. E.g. margin 10 and a 100x20 child insert a 110x30 object, and the
					// child is set 5 inside its top-left corner at 100x20.
					int childMargin = state.getWidth(node) > 0 ? 0 : child.getMargin() / 2;
					int objectCX = child.getLayoutRect().cx + 2 * childMargin;
					int objectCY = child.getLayoutRect().cy + 2 * childMargin;

					VMPoint topLeft = flowContainer.insertObject(objectCX, objectCY);

					child.setLayout(
							topLeft.x + childMargin, 
							topLeft.y + childMargin, 
							objectCX - 2 * childMargin, 
							objectCY - 2 * childMargin, 
							state);
				}
			}
			// Ends the line after every row so each NodeRow starts on a new line in the container.
			flowContainer.insertNextLine();
		}

		VMPoint extent = flowContainer.getExtent();
		// size starts at zero from layout, so it takes the flowed extent.
		size.x = Math.max(size.x, extent.x);
		size.y = Math.max(size.y, extent.y);
	}

	private void flowAbsolutePositionedNodes(Node node, RenderState renderState, int x, int y, NodeRow row, VMPoint size)
	{
		// The container is built with the flowed size, and each absolute child is inserted at its
		// own layout position, so size grows only when such a child reaches beyond it.
		FlowContainer flowContainer = new FlowContainer(0, true, true, 0, 0, size.x, size.y);
		for (int j = 0; j < row.size(); j++)
		{
			Node child = row.getNode(j);
			if (child != null)
			{
				flowContainer.insertObjectAtPosition(child.getLayoutRect().x, child.getLayoutRect().y, child.getLayoutRect().cx, child.getLayoutRect().cy);
			}
		}
		VMPoint extent = flowContainer.getExtent();
		size.x = Math.max(size.x, extent.x);
		size.y = Math.max(size.y, extent.y);
	}

	private void horizontallyAlignRows(Node node, Vector nodeRows, int parentCX, int parentCY, RenderState state)
	{
		// Row 0, the absolutely positioned children, is skipped; every other row is aligned as a
		// whole.
		for (int i = 1; i < nodeRows.size(); i++)
		{
			NodeRow curRow = (NodeRow)nodeRows.elementAt(i);
			int rowStartChild = 0;

			horizontallyAlignRow(node, parentCX, curRow, rowStartChild, curRow.size(), state);
		}
	}

	private void horizontallyAlignRow(Node node, int parentCX, NodeRow children, int start, int limit, RenderState state)
	{
		int totalWidth = 0;
		// A table cell aligns by its own setting; in any other node the last child with a non-zero
		// alignment sets it for the whole row.
		int halign = (node.getType() == Node.TYPE_TABLE_CELL) ? node.getHorizontalAlign() : 0;

		for (int i = start; i < limit; i++)
		{
			totalWidth += children.getNode(i).getLayoutRect().cx + children.getNode(i).getMargin();

			if (children.getNode(i).getHorizontalAlign() != 0 && node.getType() != Node.TYPE_TABLE_CELL)
				halign = children.getNode(i).getHorizontalAlign(); 
		}

		// An empty or zero-width row needs no shift.
		if (totalWidth <= 0)
		{
			return;
		}

		// E.g. parentCX 300 and total width 200 shift the row by 100 when right aligned and 50
		// when centered; a row wider than the parent gets a negative offset.
		int offsetX = 0;
		switch (halign)
		{
			case 1: // right
				offsetX = parentCX - totalWidth;
				break;

			case 2: // center
				offsetX = (parentCX - totalWidth) / 2;
				break;

			default:
				break;
		}

		// Left alignment or an exact fit leaves positions as flowRows set them.
		if (offsetX == 0)
		{
			return;
		}

		// everything is slid over by the amount possible.
		for (int i = start; i < limit; i++)
		{
			Node child = children.getNode(i);
			VMRect rect = child.getLayoutRect();

			int x;
			// A full-width child is pinned at x 0 and stretched to at least the parent width
			// instead of being shifted.
			if (child.isFullWidth())
			{
				x = 0;
				rect.cx = Math.max(rect.cx, parentCX);
			}
			else
			{
				x = rect.x + offsetX;
				// A shift that would put a child left of 0 ends the pass: children already moved
				// stay moved, the rest keep their positions.
				if (x < 0)
				{
					return;
				}
			}

			child.setLayout(x, rect.y, rect.cx, rect.cy, state);
		}
	}

	public void layout2(Node node, RenderState state, int x, int y) throws CMException
	{
		// do nothing - flow just has the one pass.
	}

	public int layoutType()
	{
		return ILayout.LAYOUTTYPE_FLOW;
	}

}
