package com.norbevia.mobile.vm;

import com.norbevia.mobile.vm.node.GroupNode;
import com.norbevia.mobile.vm.node.SpotNode;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class Selection
{
	public static final int FLAG_INVALIDATE = 1;
	public static final int FLAG_FORCE = 2;
	public static final int FLAG_LIMIT_SCROLL = 4;
	public static final int FLAG_SCROLL_UP = 8;
	public static final int FLAG_SCROLL_DOWN = 16;
	public static final int FLAG_SCROLL_LEFT = 32;
	public static final int FLAG_SCROLL_RIGHT = 64;
	public static final int FLAG_SCROLL_MASK = FLAG_SCROLL_UP | FLAG_SCROLL_DOWN | FLAG_SCROLL_LEFT | FLAG_SCROLL_RIGHT;

	public static final int PAGE_TO_LINE_DIVISOR = 4;

	public static final int SPOTS_INIT_CAP = 20;

	private static final Class CLASS = Selection.class;

	private VMScene scene;
	private Vector selectable;
	private Vector tagged;
	private Vector spots;
	private String tagString;
	private int current;

	private static final int SEARCH_INCREMENT = 2;

	public Selection(VMScene scene)
	{
		this.scene = scene;
		this.current = -1;
		this.selectable = new Vector();
		this.tagged = new Vector();
		this.spots = new Vector(SPOTS_INIT_CAP);
	}

	private class SelectionComparator implements Comparator
	{
		private boolean sortByY = false; // If false, sort by X
		
		// Constructor
		public SelectionComparator( boolean pSortByY )
		{
			sortByY = pSortByY;
		}
		
		public boolean equals ( Object o )
		{
			return false;
		}
		
		public int compare( Object pO1, Object pO2 )
		{
			//Nodes
			Node n1 = ( Node )pO1;
			Node n2 = ( Node )pO2;
			int n1Coord1 = 0;
			int n2Coord1 = 0;
			int n1Coord2 = 0;
			int n2Coord2 = 0;
			
			
			// First check coord1
			
			// X
			if( sortByY == false )
			{
				n1Coord1 = n1.getAbsoluteRect().x;
				n2Coord1 = n2.getAbsoluteRect().x;
			}
			// Y 
			else
			{
				n1Coord1 = n1.getAbsoluteRect().y;
				n2Coord1 = n2.getAbsoluteRect().y;
			}
			
			// Compare
			if( n1Coord1 < n2Coord1 )
			{
				return -1;
			}
			if( n1Coord1 > n2Coord1 )
			{
				return 1;
			}
			
			// The other coord
			// Check the other coordinate if the first one was the same
			
			// X
			if( sortByY == true )
			{
				n1Coord2 = n1.getAbsoluteRect().x;
				n2Coord2 = n2.getAbsoluteRect().x;
			}
			// Y
			else
			{
				n1Coord2 = n1.getAbsoluteRect().y;
				n2Coord2 = n2.getAbsoluteRect().y;
			}
			
			if( n1Coord2 < n2Coord2 )
			{
				return -1;
			}
			if( n1Coord2 > n2Coord2 )
			{
				return 1;
			}
						
			return 0;
		}
	}

	// create selectable nodes collection, it will contain all the nodes that can be selected by user
	public void buildSelectableNodes()
	{
		this.selectable = new Vector();
		selectable = buildSelectableNodes(true, scene.getRootNode(), selectable);
		// When the scene root yields exactly one selectable node, the list is rebuilt with that
		// node as the root. Passing true skips adding the node itself, so its own children become
		// the selectable items.
		if (selectable.size() == 1)
		{
			Node newRoot = (Node)selectable.elementAt(0);
			this.selectable.removeAllElements();
			this.selectable = buildSelectableNodes(true, newRoot, this.selectable);
		}
		this.spots.trimToSize();
		selectFirst(+1, 0);
	}
	
	public void sortSelectableNodes()
	{
		Node[] selablest = new Node[ selectable.size() ];
		int index = 0;
		int size = selectable.size();
		
		// Build array
		for( index = 0; index < size; index++ )
		{
			selablest[ index ] = ( Node )selectable.elementAt( index );
		}
		
		// Sort array
		Arrays.sort( selablest, new SelectionComparator(true) );
		
		// ReInsert into selectable
		for( index = 0; index < size; index++ )
		{
			selectable.setElementAt( selablest[ index ], index );
		}
	}

	public Node getSelectedNode()
	{
		if (current >= 0 && current < selectable.size())
		{
			return (Node)selectable.elementAt(current);
		}
		return null;
	}

	public boolean isSelectable(Node node)
	{
		return selectable.contains(node);
	}

	public boolean isTagged(Node node)
	{
		return tagged.contains(node);
	}

	public int getSelectableCount()
	{
		return selectable.size();
	}

	public Node getSelectable(int index)
	{
		return (Node)selectable.elementAt(index);
	}

	public Node selectFirst(int dir, int flags)
	{
		if (selectable.isEmpty())
		{
			return null;
		}
		// A positive dir starts at the first node and any other value at the last.
		int newCurrent = (dir > 0) ? 0 : selectable.size() - 1;
		return select(newCurrent, dir, flags | FLAG_FORCE);
	}

	public Node selectNext(int dir, int flags, boolean allowWraparound)
	{
		if (selectable.isEmpty())
		{
			return null;
		}
		int newCurrent = current + ((dir > 0) ? +1 : -1);
		if (allowWraparound)
		{
			if (newCurrent < 0)
			{
				newCurrent = selectable.size() - 1;
			}
			if (newCurrent > selectable.size() - 1)
			{
				newCurrent = 0;
			}
		}
		else
		{
			if (newCurrent < 0 || newCurrent > selectable.size() - 1)
			{
				return null;
			}
		}
		return select(newCurrent, dir, flags | FLAG_FORCE);
	}

	public Node selectDown(int dir, int flags)
	{
		// The vertical search reaches a quarter of the viewport height. With a height of 400, that
		// is 100 pixels, probed as 50 steps of SEARCH_INCREMENT.
		int maxSearchHeight = scene.getViewport().getViewportHeight() / PAGE_TO_LINE_DIVISOR;
		return selectDirectional(maxSearchHeight, 0, dir, flags);
	}

	public Node selectRight(int dir, int flags)
	{
		// PAGE_TO_LINE_DIVISOR / 2 is 2, so the horizontal search reaches half the viewport width.
		// With a width of 320, that is 160 pixels.
		int maxSearchWidth = scene.getViewport().getViewportWidth() / (PAGE_TO_LINE_DIVISOR / 2);
		return selectDirectional(maxSearchWidth, dir, 0, flags);
	}

	public Node selectByPoint(int x, int y, int flags)
	{
		Node hitNode = scene.getRootNode().findNodeFromPoint(x, y);
		if (hitNode == null)
		{
			return null;
		}
		int newCurrent = findSelectableNode(hitNode);
		if (newCurrent == -1)
		{
			return null;
		}
		// Clicking selects without FLAG_FORCE, so clicking the already selected node does not
		// scroll it.
		return select(newCurrent, +1, flags);
	}

	private Node selectDirectional(int maxSearchPixels, int xdir, int ydir, int flags)
	{
		if (selectable.isEmpty())
		{
			return null;
		}

		int curY = 0;
		int dir = 0;

		// This requires a current selection. getSelectedNode returns null when current is out of
		// range.
		VMRect absRect = getSelectedNode().getAbsoluteRect();
		VMRect parentAbsRect = getSelectedNode().getParent().getAbsoluteRect();

		int[] curX;

		if (xdir > 0)
		{
			// Go Right
			dir = +1;
			xdir = +1;
			ydir = 0;
			curX = new int[1];
			curX[0] = absRect.getRight();
			// Probing 2 pixels below the top edge keeps the ray inside the current row's band
			// rather than on its border.
			curY = absRect.y + 2;
		}
		else if (xdir < 0)
		{
			// Go Left
			dir = -1;
			xdir = -1;
			ydir = 0;
			curX = new int[1];
			curX[0] = absRect.x;
			curY = absRect.y + 2;
		}
		else if (ydir > 0)
		{
			// Go Down
			dir = +1;
			xdir = 0;
			ydir = +1;
			// Vertical moves try four starting columns in order: the node's left edge, then the
			// parent's left edge, middle and right edge. The first column that hits a different
			// selectable node wins.
			curX = new int[4];
			curX[0] = absRect.x;
			curX[1] = parentAbsRect.x;
			curX[2] = parentAbsRect.x + parentAbsRect.cx / 2;
			curX[3] = parentAbsRect.x + parentAbsRect.cx;
			curY = absRect.getBottom() + 2;
		}
		else
		{
			// Go Up
			dir = +1;
			xdir = 0;
			ydir = -1;
			curX = new int[4];
			curX[0] = absRect.x;
			curX[1] = parentAbsRect.x;
			curX[2] = parentAbsRect.x + parentAbsRect.cx / 2;
			curX[3] = parentAbsRect.x + parentAbsRect.cx;
			curY = absRect.y - 2;
		}

		if (dir == 0)
		{
			return null;
		}

		int newCurrent = -1;

		for (int i = 0; i < curX.length; i++)
		{
			newCurrent = findNode(maxSearchPixels, curX[i], curY, xdir, ydir);
			if (isFound(newCurrent) == true)
			{
				break;
			}
		}

		if (isFound(newCurrent) == false)
		{
			VM.log(CLASS, 3, "no node found in direction specified @@@@REPLACE@@@@");
			return null;
		}

		return select(newCurrent, +dir, flags | FLAG_FORCE);
	}

	private int findNode(int maxSearchPixels, int curX, int curY, int xdir, int ydir)
	{
		int newCurrent = -1;
		// The number of probes is maxSearchPixels / SEARCH_INCREMENT. The first probe is already
		// one step away from the start point, so the start pixel itself is never tested.
		for (int attempts = 0; attempts < (maxSearchPixels / SEARCH_INCREMENT); attempts++)
		{
			if (isFound(newCurrent))
			{
				break;
			}
			curX += SEARCH_INCREMENT * xdir;
			curY += SEARCH_INCREMENT * ydir;
			Node hitNode = findSelectableNodeFromPoint(curX, curY);
			if (hitNode != null)
			{
				newCurrent = findSelectableNode(hitNode);
				if (newCurrent != -1 && newCurrent != current)
				{
					// suitable selectable node found
				}
			}
		}

		return newCurrent;
	}

	/**
	 * A hit on the currently selected node does not count, so the search keeps moving past it.
	 */
	private boolean isFound(int newCurrent)
	{
		if (newCurrent != -1 && newCurrent != current)
		{
			return true;
		}
		return false;
	}

	// re-select the current node
	public void reselect()
	{
		if (current >= 0 && current < selectable.size())
		{
			select(current, +1, Selection.FLAG_FORCE);
		}
	}

	public Node select(Node newSelectedNode)
	{
		return select(newSelectedNode, +1, FLAG_FORCE);
	}

	public Node select(Node newSelectedNode, int dir, int flags)
	{
		int newCurrent = selectable.indexOf(newSelectedNode);
		if (newCurrent == -1)
		{
			return null;
		}
		return select(newCurrent, dir, flags);
	}

	// tag a collection of nodes as the search results for findString; nodes can be
	// selectable nodes or descendants of selectable nodes
	public void tag(Vector nodes, String findString, boolean invalidate)
	{
		// The old tagged nodes are invalidated before the list is replaced, and the new ones
		// after, so both old and new highlights repaint.
		if (invalidate && scene.getHost() != null)
		{
			invalidateTaggedNodes();
		}
		this.tagged = new Vector(nodes.size());
		for (int i = 0; i < nodes.size(); i++)
		{
			Node node = (Node)nodes.elementAt(i);
			tagNode(node);
		}
		this.tagString = findString;
		if (invalidate && scene.getHost() != null)
		{
			invalidateTaggedNodes();
		}
	}

	public String getTagString()
	{
		return this.tagString;
	}

	public int getTaggedCount()
	{
		return tagged.size();
	}

	public Node selectFirstTagged(int dir, int flags)
	{
		if (tagged.isEmpty())
		{
			return null;
		}
		int index = (dir > 0) ? 0 : tagged.size() - 1;
		Node node = (Node)tagged.elementAt(index);
		return select(node, dir, flags | FLAG_FORCE);
	}

	public Node selectNextTagged(int dir, int flags)
	{
		if (tagged.isEmpty())
		{
			return null;
		}

		int newCurrent = current;
		int increment = (dir > 0) ? +1 : -1;
		// Steps through selectable in the given direction with wraparound. It returns null once it
		// comes back to current, meaning no other tagged node exists.
		for (;;)
		{
			newCurrent += increment;
			if (newCurrent < 0)
			{
				newCurrent = selectable.size() - 1;
			}
			if (newCurrent > selectable.size() - 1)
			{
				newCurrent = 0;
			}

			if (newCurrent == current)
			{
				return null;
			}

			Node node = (Node)selectable.elementAt(newCurrent);
			if (tagged.contains(node))
			{
				return select(node, dir, flags | FLAG_FORCE);
			}
		}
	}

	private Vector buildSelectableNodes(boolean isSceneRoot, Node node, Vector selectable)
	{
		if (!isSceneRoot && node.isSelectable())
		{
			// selectable
			addSelectableElement(selectable, node);
		}
		else
		{
			// recurse to find selectable children or not-selectable children
			for (int i = 0; i < node.getChildCount(); i++)
			{
				Node child = node.getChild(i);
				boolean isChildSelectable = child.isSelectable();
				if (isChildSelectable)
				{
					// skip tab labels (type 8) inside a group (type 4) of group type 5
					boolean isTabBarLabel = ((child.getType() == Node.TYPE_IMAGE) && (node.getType() == Node.TYPE_GROUP) && ((
												  (GroupNode)node).getGroupType() == GroupNode.GROUPTYPE_CHART));
					if (!isTabBarLabel)
					{
						addSelectableElement(selectable, child);
					}
				}
				else
				{
					// if this child is a list column, list row or cell, try to find a selectable descendant of it
					boolean isListCell = (child.checkStyle(Node.STYLE_HAS_TEXT) || child.checkStyle(Node.STYLE_HAS_IMAGES)
										  || child.getType() == Node.TYPE_TABLE_CELL
										  || child.getType() == Node.TYPE_TABLE_PART);
					if (isListCell)
					{
						selectable = buildSelectableNodes(false, child, selectable);
					}
				}
			}
		}

		return selectable;
	}

	private void addSelectableElement(Vector selectable, Node node)
	{
		selectable.addElement(node);

		if (node.getType() == Node.TYPE_SPOT)
		{
			// add spots to special map where they can be looked up by index
			int index = ((SpotNode)node).getIndex();
			if (index != -1)
			{
				// setSize pads spots with nulls so the slot at index exists. Gaps between spot
				// indexes stay null, and index -1 means the spot is not stored.
				if (spots.size() < index + 1)
				{
					spots.ensureCapacity(index + 1);
					spots.setSize(index + 1);
				}
				try
				{
					spots.setElementAt(node, index);
				}
				catch (ArrayIndexOutOfBoundsException x)
				{
					int i = 1;
				}
			}
		}
	}

	private Node select(int newCurrent, int dir, int flags)
	{
		if (newCurrent < 0 || newCurrent >= selectable.size())
		{
			VM.log(CLASS, 2, "invalid selection index: " + newCurrent);
			return null;
		}

		// get nodes to change from/to
		Node oldSelectedNode = getSelectedNode();
		Node newSelectedNode = (Node)selectable.elementAt(newCurrent);

		// scroll to bring selected node into view
		int oldViewportX = scene.viewport.x;
		int oldViewportY = scene.viewport.y;
		boolean scrolled = false;

		// The node is only scrolled into view when the index changes or FLAG_FORCE is set. Every
		// public select path except selectByPoint adds FLAG_FORCE.
		if (newCurrent != current || 0 != (flags & FLAG_FORCE))
		{
			scrolled = newSelectedNode.getVisibility().ensureNodeVisible(newSelectedNode, true, dir, false);
		}

		// This runs only after an actual scroll with FLAG_LIMIT_SCROLL set. With a viewport height
		// of 400, maxY is 100. A line-up move that scrolled 250 pixels is clamped to 100, and the
		// new node is dropped from the repaint.
		if (scrolled && 0 != (flags & FLAG_LIMIT_SCROLL))
		{
			// detect when scrolling moves a long way, by line or page up or down
			int maxX = scene.viewport.getViewportWidth() / PAGE_TO_LINE_DIVISOR;
			int maxY = scene.viewport.getViewportHeight() / PAGE_TO_LINE_DIVISOR;
			int deltaX = scene.viewport.x - oldViewportX;
			int deltaY = scene.viewport.y - oldViewportY;

			boolean cancel = false;
			// The masked value matches a case only when exactly one scroll direction flag is set.
			// Any combination falls through with no limit.
			switch (flags & FLAG_SCROLL_MASK)
			{
				case FLAG_SCROLL_UP:
					if (deltaY > maxY && scene.viewport.x == oldViewportX)
					{
						// scrolling up, but went further than one line, so limit the scroll
						// but only if we're not also scrolling left or right
						scene.viewport.y = oldViewportY + maxY;
						cancel = true;
					}
					break;
				case FLAG_SCROLL_DOWN:
					if (deltaY < -maxY && scene.viewport.x == oldViewportX) // not if scrolling left or right
					{
						// scrolling down, but went further than one line, so limit the scroll
						// but only if we're not also scrolling left or right
						scene.viewport.y = oldViewportY - maxY;
						cancel = true;
					}
					break;
				case FLAG_SCROLL_LEFT:
					if (deltaX > maxX && scene.viewport.y == oldViewportY) // not if scrolling up or down
					{
						// scrolling left, but went further than one line, so limit the scroll
						// but only if we're not also scrolling up or down
						scene.viewport.x = oldViewportX + maxX;
						cancel = true;
					}
					break;
				case FLAG_SCROLL_RIGHT:
					if (deltaX < -maxX && scene.viewport.y == oldViewportY) // not if scrolling up or down
					{
						// scrolling right, but went further than one line, so limit the scroll
						// but only if we're not also scrolling up or down
						scene.viewport.x = oldViewportX - maxX;
						cancel = true;
					}
					break;
			}

			// scrolling too much, abort the change to selected node and call it off
			if (cancel)
			{
				newSelectedNode = oldSelectedNode;
			}
		}

		// fire onSceneSelectionChanged when a new node is selected
		if (newCurrent != current)
		{
			current = newCurrent;
			if (scene.getHost() != null)
			{
				scene.getHost().onSceneSelectionChanged(scene, getSelectedNode());
			}
		}

		// fire onSceneInvalidateRects when selected node changes or is scrolled
		if (0 != (flags & FLAG_INVALIDATE) && scene.getHost() != null)
		{
			if (scrolled)
			{
				// After any scroll the whole scene is invalidated, so the per-node rectangles
				// below are needed only when nothing scrolled.
				scene.getHost().onSceneInvalidateRect(scene, null); // force full scene
			}
			else if (newSelectedNode != oldSelectedNode)
			{
				if (newSelectedNode != null)
				{
					VMRect rect = newSelectedNode.getAbsoluteRect();
					// measureSelection may widen the rect to cover the selection highlight drawn
					// around the node.
					rect = newSelectedNode.measureSelection(rect);
					scene.getHost().onSceneInvalidateRect(scene, rect);
				}
				if (oldSelectedNode != null)
				{
					VMRect rect = oldSelectedNode.getAbsoluteRect();
					rect = oldSelectedNode.measureSelection(rect);
					scene.getHost().onSceneInvalidateRect(scene, rect);
				}
			}
		}

		return getSelectedNode();
	}

	private void tagNode(Node node)
	{
		// find selectable node that owns this node
		while (node != null && !selectable.contains(node))
		{
			node = node.getParent();
		}

		if (node != null && !tagged.contains(node))
		{
			tagged.addElement(node);
		}
	}

	private Node findSelectableNodeFromPoint(int x, int y)
	{
		Node closeNode = null;
		for (int j = 0; j < selectable.size(); j++)
		{
			Node thisNode = (Node)selectable.elementAt(j);
			// Each node gets half its margin as slack on every side. The first match in selectable
			// order wins, even where rects overlap.
			int margin = thisNode.getMargin() / 2;
			if (	y >= thisNode.getAbsoluteRect().y - margin && y < thisNode.getAbsoluteRect().getBottom() + margin &&
					x >= thisNode.getAbsoluteRect().x - margin && x < thisNode.getAbsoluteRect().getRight() + margin)
			{
				closeNode = thisNode;
				break;
			}
		}

		return closeNode;
	}

	private int findSelectableNode(Node hitNode)
	{
		int newCurrent = selectable.indexOf(hitNode);
		// Walks up from the hit node until an ancestor is selectable. It returns -1 when the chain
		// reaches null without one.
		while (hitNode != null && newCurrent == -1)
		{
			hitNode = hitNode.getParent();
			newCurrent = selectable.indexOf(hitNode);
		}
		return newCurrent;
	}

	private void invalidateTaggedNodes()
	{
		for (int i = 0; i < tagged.size(); i++)
		{
			Node node = (Node)tagged.elementAt(i);
			scene.getHost().onSceneInvalidateRect(scene, node.getAbsoluteRect());
		}
	}

	public Vector getSelectable()
	{
		return selectable;
	}

	/**
	 * An index beyond the spots list yields null instead of throwing.
	 */
	public Node getSpot(int index)
	{
		try
		{
			return (Node)spots.elementAt(index);
		}
		catch (ArrayIndexOutOfBoundsException x)
		{
		}
		return null;
	}
}
