/*
 * Shared, lazily created helper that tests a node's absolute rectangle against the viewport
 * rectangle and scrolls the viewport to bring nodes into view.
 */
package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.vm.INodeVisibility;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.render.RenderState;

public class DefaultNodeVisibility implements INodeVisibility
{
	private static INodeVisibility instance = null;
	
	public static INodeVisibility instance()
	{
		if (instance == null)
			instance = new DefaultNodeVisibility();
		return instance;
	}
	
	/**
	 * Each edge is tested on one axis only, by pairing its coordinate with the view's own top or
	 * left; the bits are 1 left, 2 top, 4 right and 8 bottom.
	 */
	public int getVisibleSides(Node node)
	{
		VMRect viewRect = node.getScene().getViewport().getViewportRect();
		VMRect nodeRect = node.getAbsoluteRect();
		int flags = 0;
		
		// left
		if (viewRect.pointInRect(nodeRect.x, viewRect.y)) {
			flags |= 1;
		}
		// top
		if (viewRect.pointInRect(viewRect.x, nodeRect.y)) {
			flags |= 2;
		}
		// right
		if (viewRect.pointInRect(nodeRect.x + nodeRect.cx - 1, viewRect.y)) {
			flags |= 4;
		}
		// bottom
		if (viewRect.pointInRect(viewRect.x, nodeRect.y + nodeRect.cy - 1)) {
			flags |= 8;
		}

		return flags;
	}

	public boolean ensureNodeVisible(Node node, boolean force, int ensure, boolean expand)
	{
		boolean changed = false;

		// by default (force=false) we only scroll the viewport if the node is not already visible
		int flags = getVisibleSides(node);
		// No visible edge forces a scroll and all four visible edges suppress it; partial
		// visibility keeps the caller's force value.
		switch (flags) {
		case 0:
			force = true;
			break;
		case 15:
			force = false;
			break;
		}

		if (force) {
			// first do any scrolling of container if any
			if (node.getParent() != null)
				if ( ensureNodeVisible(node.getParent(), false, ensure, expand) )
					changed = true;
			
			VMRect rect = node.getAbsoluteRect();
			if ( node.getScene().getViewport().ensureRectVisible(rect, ensure, expand) )
				changed = true;
		}
		
		return changed;
	}

	public boolean isVisible(Node node, RenderState renderState)
	{
		VMRect viewRect = node.getScene().getViewport().getViewportRect();
		VMRect nodeRect = node.getAbsoluteRect(renderState);

		// Edges that only touch the viewport still count as visible.
		if (nodeRect.x > viewRect.x+viewRect.cx)
			return false;
		if (nodeRect.y > viewRect.y+viewRect.cy)
			return false;
		if (nodeRect.x + nodeRect.cx < viewRect.x)
			return false;
		if (nodeRect.y + nodeRect.cy < viewRect.y)
			return false;
		
		return true;
	}

}
