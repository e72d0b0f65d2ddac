/*
 * Represents a container node whose behaviour depends on a group type fixed at construction.
 * Header and footer groups are stretched to full width in both preferred sizing and layout, using
 * the viewport width when the render state lays out to the viewport. Chart groups lazily create
 * spot-based key and mouse handlers on first request and reuse them; other types get null
 * handlers.
 */
package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.vm.IKeyHandler;
import com.norbevia.mobile.vm.IMouseHandler;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.render.RenderState;

/**
* A group can be an explicit block, a header/footer, an image or a chart.
**/

public class GroupNode extends Node
{
	//types
	static public final int GROUPTYPE_NULL   = 0;
	static public final int GROUPTYPE_EXPLICIT = 1;
	static public final int GROUPTYPE_HEADER   = 2;
	static public final int GROUPTYPE_FOOTER   = 3;
	static public final int GROUPTYPE_IMAGE   = 4;
	static public final int GROUPTYPE_CHART   = 5;

	/**
	 * Fixed for the node's lifetime and carried over by the copy constructor.
	 */
	private final int groupType;
	private SpotKeyHandler keyHandler;
	private DefaultMouseHandler mouseHandler;
		
	public GroupNode(int groupType)
	{
		super(4, 524328);

		this.groupType = groupType;
	}

	/**
	 * Handlers are not copied, so a clone builds its own on first request against its own scene.
	 */
	public GroupNode(GroupNode copy)
	{
		super(copy);

		groupType = copy.groupType;
	}

	public int getGroupType()
	{
		return groupType;
	}

	/**
	 * Only chart groups get a handler; every other type returns null here.
	 */
	public IKeyHandler getSpotKeyHandler()
	{
		if (keyHandler == null && groupType == GROUPTYPE_CHART)
		{
			keyHandler = new SpotKeyHandler(getScene());
		}

		return keyHandler;
	}


	public IMouseHandler getMouseHandler()
	{
		if (mouseHandler == null && groupType == GROUPTYPE_CHART)
		{
			mouseHandler = new SpotMouseHandler(getScene());
		}

		return mouseHandler;
	}

	public Node cloneNode()
	{
		return new GroupNode(this);
	}

	/**
	 * Prefixes the base node's log line with the group type name, using "group" for explicit, null
	 * or unknown types.
	 */
	public String getLogLine(int csv, VMRect clipRect, boolean clip, RenderState state)
	{
		StringBuffer sb = new StringBuffer();
		switch(groupType)
		{
			case GROUPTYPE_HEADER:
				sb.append("header");
				break;
			case GROUPTYPE_FOOTER:
				sb.append("footer");
				break;
			case GROUPTYPE_IMAGE:
				sb.append("image");
				break;
			case GROUPTYPE_CHART:
				sb.append("chart");
				break;
			default:
				sb.append("group");
				break;
		}
		// In CSV mode the name is followed by a quote character instead of a space.
		if (csv == VM.LOGTREEFORMAT_CSV)
		{
			sb.append("\"");
		}
		else
		{
			sb.append(" ");
		}

		sb.append(super.getLogLine(csv, clipRect, clip, state));
		return sb.toString();
	}

	public boolean isSelectable()
	{
		return checkStyle(STYLE_HAS_TEXT) || checkStyle(STYLE_HAS_IMAGES);
	}

	/**
	* Headers and footers go full width.
	**/
	public VMPoint getPreferredSize(RenderState state)
	{
		int cx;
		if (groupType == GROUPTYPE_HEADER || groupType == GROUPTYPE_FOOTER)
		{
			// Example: without viewport layout, a root preferred width of 800 and own width of 600
			// give 800; with viewport layout the viewport width is used as is.
			if (state.isLayoutToViewport())
			{
				cx = getScene().getViewport().getViewportWidth();
			}
			else
			{
				//inherit the rendered page width, it could be smaller or larger.
				cx = Math.max(getScene().getRootNode().getPreferredSizeX(), getPreferredSizeX());
			}
		}
		else
		{
			cx = getPreferredSizeX();
		}

		int cy = getPreferredSizeY();

		return new VMPoint(cx, cy);
	}

	/**
	* Headers and footers can have their width expanded to the viewport.
	**/
	public void setLayout(int x, int y, int cx, int cy, RenderState state)
	{
		if (groupType == GROUPTYPE_HEADER || groupType == GROUPTYPE_FOOTER)
		{
			// State may be null here, in which case the width is left as passed.
			if (state != null && state.isLayoutToViewport())
			{
				// Stretches the width to the viewport's right edge without ever shrinking it:
				// viewport 320, x 10, cx 200 gives 310.
				cx = Math.max(getScene().getViewport().getViewportWidth() - x, cx);
			}
		}
		super.setLayout(x, y, cx, cy, state);
	}

	public boolean isFullWidth()
	{
		if (groupType == GROUPTYPE_HEADER || groupType == GROUPTYPE_FOOTER)
		{
			return true;
		}

		return false;
	}

	public boolean alwaysCheckCache()
	{
		if (isSelectable())
		{
			return true;
		}

		return false;
	}
}
