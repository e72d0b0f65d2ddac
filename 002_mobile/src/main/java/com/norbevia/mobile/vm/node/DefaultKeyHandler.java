/*
 * Turns key codes into selection moves on the scene, with quarter-page viewport scrolling as a
 * fallback. sendKey adds a direction bit to the flags and scrolls instead of moving when the
 * selected node's leading edge is off screen. Otherwise it gets the next node from selectNextNode.
 * When neither the selection nor the viewport changed it scrolls; a new labelled node gets a
 * tooltip and may trigger a scroll so the tooltip fits.
 */
package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.vm.IKeyHandler;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMScene;

public class DefaultKeyHandler implements IKeyHandler
{
	private static final Class CLASS = DefaultKeyHandler.class;
	protected VMScene scene;
	
	public DefaultKeyHandler(VMScene scene)
	{
		this.scene = scene;
	}

	public boolean sendKey(int key, int flags)
	{
		Node oldSelection = scene.getSelection().getSelectedNode();
		if ( (oldSelection != null) && (oldSelection.getType() == Node.TYPE_SPOT) ) {
			switch (key) {
			// With a spot selected, keys 7 and 8 are handled as 4 and 3, so they move along the
			// sequence instead of trying selectDown.
			case 7: key = 4; break;
			case 8: key = 3; break;
			}
		}
		
		// add the direction flag of the key and remember a fallback scroll direction
		int shortcut = 0;
		switch (key) {
		case 1:
			shortcut = 8;
			flags |= 0x20;
			break;
		case 2:
			shortcut = 16;
			flags |= 0x40;
			break;
		case 3:
		case 8:
			shortcut = 64;
			flags |= 0x10;
			break;
		case 4:
		case 7:
			shortcut = 32;
			flags |= 8;
			break;
		}

		// if directional, check if old selection has been scrolled and ensure selection by scrolling if necessary
		if (oldSelection != null && (flags & 4) != 0) {
			int sides = oldSelection.getVisibility().getVisibleSides(oldSelection);
			boolean scroll = false;
			// Only a single direction bit matches a case. Bits 8, 16, 32 and 64 test the node's
			// top, bottom, left and right edges, which getVisibleSides reports as 2, 8, 1 and 4.
			switch (flags & 0x78) {
			case 8:
				scroll = (sides & 2) == 0;
				break;
			case 16:
				scroll = (sides & 8) == 0;
				break;
			case 32:
				scroll = (sides & 1) == 0;
				break;
			case 64:
				scroll = (sides & 4) == 0;
				break;
			}
			if (scroll) {
				scrollPage(flags, 0);
				return true;
			}
		}
		
		int vx = scene.viewport.x;
		int vy = scene.viewport.y;
		Node newSelection = null;
		newSelection = selectNextNode(key, flags, newSelection);

		if(newSelection instanceof TableNode && ((TableNode)newSelection).allNodesHasEmptyText())
		{
			newSelection = selectNextNode(key, flags, newSelection);
		}

		if(newSelection != null)
			VM.log(CLASS, 1, "new selection: " + newSelection.toString());
		else
			VM.log(CLASS, 1, "new selection: NULL");    		

		// An unchanged selection together with an unmoved viewport means the move had nowhere to
		// go, so the page scrolls by the direction bit first and by the shortcut second.
		if ( (oldSelection == newSelection) && (vx == scene.viewport.x) && (vy == scene.viewport.y) ) {
			scrollPage(flags, shortcut);
		}
		else if (newSelection != null)
		{
			scene.setTooltip(newSelection.getLabel());
			int estimatedToolMaxTipHeight=20;
			// This allows 20 pixels below the node's bottom for the tooltip; if that point lies
			// past the viewport height less the scroll offset, the page scrolls with direction 16.
			int initialYPos=estimatedToolMaxTipHeight+newSelection.getRect().y+newSelection.getRect().cy;
			int screenY=scene.viewport.getViewportHeight()-scene.viewport.getScrollY();

			if(newSelection.getLabel()!=null && newSelection.getLabel().length() > 0) // Since tooltip can be null
				if (initialYPos > screenY)
					scrollPage(16, 0);
		}
		
		return true;
	}


	private Node selectNextNode(int key, int flags, Node newSelection)
	{
		switch (key) {
		case 5:
			newSelection = scene.getSelection().selectFirst(1, flags);
			break;
		case 6:
			newSelection = scene.getSelection().selectFirst(-1, flags);
			break;
		case 1:
			newSelection = scene.getSelection().selectRight(-1, flags);
			break;
		case 2:
			newSelection = scene.getSelection().selectRight(1, flags);
			break;
		case 4:
			newSelection = scene.getSelection().selectNext(-1, flags, false);
			break;
		case 3:
			newSelection = scene.getSelection().selectNext(1, flags, false);
			break;
		case 7:
			newSelection = scene.getSelection().selectDown(-1, flags);
			// Keys 7 and 8 fall back to the sequential move when selectDown finds nothing.
			if (newSelection == null)
				newSelection = scene.getSelection().selectNext(-1, flags, false);
			break;
		case 8:
			newSelection = scene.getSelection().selectDown(1, flags);
			if (newSelection == null)
				newSelection = scene.getSelection().selectNext(1, flags, false);
			break;
		}
		return newSelection;
	}



	public boolean scrollPage(int mandatory, int optional)
	{
		// Tries the mandatory flags first and the optional ones second, stopping at the first that
		// actually moves the viewport; zero flags are skipped. With a viewport height of 400, flag
		// 8 moves y by 100.
		for (int i=0; i<2; ++i) {
			int flags;
			switch (i) {
			case 0: flags = mandatory; break;
			case 1: flags = optional; break;
			default: flags = 0;
			}
			if (flags != 0) {
				int dx = 0;
				int dy = 0;
				switch (flags & 0x78) {
				case 8:
					dy = scene.viewport.getViewportHeight() / 4;
					break;
				case 16:
					dy = -scene.viewport.getViewportHeight() / 4;
					break;
				case 32:
					dx = scene.viewport.getViewportWidth() / 4;
					break;
				case 64:
					dx = -scene.viewport.getViewportWidth() / 4;
					break;
				}
				int x = scene.viewport.x + dx;
				int y = scene.viewport.y + dy;
				boolean changed = scene.viewport.scrollTo(x, y);
				if (changed) {
					if (scene.getHost() != null)
						scene.getHost().onSceneInvalidateRect(scene, null);
					return true;
				}
			}
		}
		return false;
	}
	
}
