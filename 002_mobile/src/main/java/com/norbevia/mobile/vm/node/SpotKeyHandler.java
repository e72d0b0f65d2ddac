package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMScene;

/**
* KeyHandler for charts
**/
public class SpotKeyHandler extends DefaultKeyHandler
{
	//TODO properly implement this for charts (optimize caching and up/down/left/right)
	private static final Class CLASS = SpotKeyHandler.class; 

	private Node leftNode;
	private Node upNode;
	private Node rightNode;
	private Node downNode;
	private Node cacheOwner;

	public SpotKeyHandler(VMScene scene)
	{
		super(scene);
	}

	public boolean sendKey(int key, int flags)
	{
		// The neighbour caches are only refreshed after the selection changes; when they are empty
		// or belong to another node they are looked up from the currently selected node.
		Node oldSelectedNode = scene.getSelection().getSelectedNode();
		if(oldSelectedNode != cacheOwner)
		{
			leftNode = upNode = rightNode = downNode = null;
		}
		Node newSelectedNode = null;
		int moreFlags = 0;

		switch(key)
		{
			case 1:
				flags = flags | 0x20;
				moreFlags = 8;
				break;
			case 2:
				flags = flags | 0x40;
				moreFlags = 16;
				break;
			case 3:
			case 8:
				flags = flags | 0x10;
				moreFlags = 64;
				break;
			case 4:
			case 7:
				flags = flags | 8;
				moreFlags = 32;
				break;
			default:
				break;
		}

		//current position
		int prevViewportX = scene.viewport.x;
		int prevViewportY = scene.viewport.y;

		switch(key)
		{
			case 1:

				if(leftNode == null)
				{
					// This cast assumes the current selection is a SpotNode, which holds in chart
					// groups where this handler is installed.
					leftNode = scene.getSelection().getSpot(((SpotNode)oldSelectedNode).getLeftSpot());
				}

				if(leftNode != null)
				{
					newSelectedNode = leftNode;
					scene.getSelection().select(newSelectedNode, 1, flags);
				}
				break;
			case 2:

				if(rightNode == null)
				{
					rightNode = scene.getSelection().getSpot(((SpotNode)oldSelectedNode).getRightSpot());
				}

				if(rightNode != null)
				{
					newSelectedNode = rightNode;
					scene.getSelection().select(newSelectedNode, 1, flags);
				}
				break;
			case 3:
				//directly select the next node
				newSelectedNode = scene.getSelection().selectNext(1, flags, false);
				break;
			case 4:
				//directly select the previous node
				newSelectedNode = scene.getSelection().selectNext(-1, flags, false);
				break;
			case 5:
				//directly select the first node
				newSelectedNode = scene.getSelection().selectFirst(1, flags);
				break;
			case 6:
				//directly select the last node
				newSelectedNode = scene.getSelection().selectFirst(-1, flags);
				break;
			case 7:

				if(upNode == null)
				{
					upNode = scene.getSelection().getSpot(((SpotNode)oldSelectedNode).getUpSpot());
				}


				if(upNode != null)
				{
					newSelectedNode = upNode;
					scene.getSelection().select(newSelectedNode, 1, flags);
				}
				break;
			case 8:

				if(downNode == null)
				{
					downNode = scene.getSelection().getSpot(((SpotNode)oldSelectedNode).getDownSpot());
				}

				if(downNode != null)
				{
					newSelectedNode = downNode;
					scene.getSelection().select(newSelectedNode, 1, flags);
				}
				break;
			default:
				break;
		}

		if(null != newSelectedNode)
		{
			VM.log(CLASS, 1, "new selection: "+newSelectedNode.toString());
		}
		else
		{
			VM.log(CLASS, 1, "new selection: NULL");
		}

		// If the selection and the viewport did not change, scroll the page.
		if (oldSelectedNode == newSelectedNode &&
			prevViewportX == scene.viewport.x &&
			prevViewportY == scene.viewport.y)
		{
			scrollPage(flags, moreFlags);
		}
		else
		{
			if (newSelectedNode != null)
			{
				//Set the tooltip string if it exists.
				scene.setTooltip(newSelectedNode.getLabel());

				//If there is a tooltip that would reach below the screen, scroll down.
				int estimatedToolMaxTipHeight = 20; // 2 lines for estimating
				int screenBottom = scene.viewport.getViewportHeight() - scene.viewport.getScrollY();

				if (newSelectedNode.getLabel()  != null && newSelectedNode.getLabel().length() > 0 &&
					newSelectedNode.getRect().y + newSelectedNode.getRect().cy + estimatedToolMaxTipHeight > screenBottom)
				{
					scrollPage(16, 0);
				}

				// All four neighbour caches are refreshed from the new selection so that the next
				// arrow key moves relative to it.
				leftNode = scene.getSelection().getSpot(((SpotNode)newSelectedNode).getLeftSpot());
				upNode = scene.getSelection().getSpot(((SpotNode)newSelectedNode).getUpSpot());
				rightNode = scene.getSelection().getSpot(((SpotNode)newSelectedNode).getRightSpot());
				downNode = scene.getSelection().getSpot(((SpotNode)newSelectedNode).getDownSpot());
				cacheOwner = newSelectedNode;
			}
			else
			{
				// no new selection, keep scrolling the page
				scrollPage(flags, 0);
			}
		}
		// The key is always reported as handled, even when nothing changed.
		return true;
	}


}
