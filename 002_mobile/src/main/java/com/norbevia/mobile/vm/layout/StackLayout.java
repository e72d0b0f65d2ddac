/*
 * Stacks a node's children one after another, either top to bottom or left to right, with one
 * shared instance per direction. Each child is first laid out at the origin to learn its size; the
 * node's size is then the sum along the stacking axis plus the gaps between children, and the
 * largest child size across it. Children are then placed in order, each moved past its
 * predecessors and aligned on the other axis within that largest size.
 */
package com.norbevia.mobile.vm.layout;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.RenderState;

public class StackLayout implements ILayout
{
	private static StackLayout horizontalInstance = null;
	private static StackLayout verticalInstance = null;

	/**
	 * Chooses the stacking axis; set only in the constructor.
	 */
	private boolean isVertical;

	public StackLayout(boolean isVertical)
	{
		super();
		this.isVertical = isVertical;
	}

	public static StackLayout horizontalInstance()
	{
		if (horizontalInstance == null)
		{
			horizontalInstance = new StackLayout(false);
		}
		return horizontalInstance;
	}

	public static StackLayout verticalInstance()
	{
		if (verticalInstance == null)
		{
			verticalInstance = new StackLayout(true);
		}
		return verticalInstance;
	}

	public void layout(Node node, RenderState state, int x, int y) throws CMException
	{
		// first step: layout each of our children as if they were at the origin, i.e. (0, 0).
		// we sum up the total area they positively cover to find the bounding rect
		int childCount = node.getChildCount();

		int margin = node.getMargin();

		// Without children, the node takes its preferred size offset by its margin.
		if (childCount == 0)
		{
			int cx = node.getPreferredSize(state).x;
			int cy = node.getPreferredSize(state).y;

			node.setLayout(margin + x, margin + y, cx, cy, state);
		}
		else
		{
			int cx = 0;
			int cy = 0;

			// Every child is laid out before measuring, since the sums below read their layout
			// rects.
			for (int i = 0; i < childCount; i++)
			{
				Node child = node.getChild(i);
				child.layout(state, 0, 0);
			}

			for (int i = 0; i < childCount; i++)
			{
				Node child = node.getChild(i);

				if (isVertical)
				{
					cx = Math.max(cx, child.getLayoutRect().cx);
					cy += child.getLayoutRect().cy;

					// The first child's margin is not counted, so margins add space only between
					// children. E.g. vertical heights 20 and 30 with a second-child margin of 5
					// give cy 55, and widths 100 and 60 give cx 100.
					if (i != 0)
					{
						cy += child.getMargin();
					}
				}
				else
				{
					cx += child.getLayoutRect().cx;
					cy = Math.max(cy, child.getLayoutRect().cy);

					if (i != 0)
					{
						cx += child.getMargin();
					}
				}
			}

			// second step: place the children one after the other, taking into account horizontal alignment
			node.setLayout(margin + x, margin + y, cx + 2 * margin, cy + 2 * margin, state);

			// Children start inside the node's margin, matching the 2 * margin added to the node's
			// size.
			x += margin;
			y += margin;

			for (int i = 0; i < childCount; i++)
			{
				Node child = node.getChild(i);

				// Mirrors the measuring pass: each child after the first is preceded by its own
				// margin.
				if (i != 0)
				{
					if (isVertical)
					{
						y += child.getMargin();
					}
					else
					{
						x += child.getMargin();
					}
				}

				int childX = 0;
				int childY = 0;
				int childCX = child.getLayoutRect().cx;
				int childCY = child.getLayoutRect().cy;

				if (isVertical)
				{
					// The cross-axis offset is measured against the largest child. E.g. a 60-wide
					// child centered within cx 100 gets childX 20; other alignment values leave it
					// at 0.
					switch (child.getHorizontalAlign())
					{
						case 0:
							childX = 0;
							break;

						case 1: // right
							childX = cx - childCX;
							break;

						case 2: // center
							childX = (cx - childCX) / 2;
							break;

						default:
							break;
					}
				}
				else
				{
					switch (child.getVerticalAlign())
					{
						case 0:
							childY = 0;
							break;

						case 1: // middle
							childY = (cy - childCY) / 2;
							break;

						case 2: // bottom
							childY = cy - childCY;
							break;

						default:
							break;
					}
				}

				child.setLayout(x + childX, y + childY, childCX, childCY, state);

				// Advance by this child's size so the next one starts after it.
				if (isVertical)
				{
					y += childCY;
				}
				else
				{
					x += childCX;
				}
			}
		}
	}

	public void layout2(Node node, RenderState state, int x, int y) throws CMException
	{
	}

	public int layoutType()
	{
		return ILayout.LAYOUTTYPE_STACK;
	}

}
