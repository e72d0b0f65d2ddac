/*
 * Root-style node that always counts as full width and, in layout-to-viewport mode, takes its
 * width from the viewport instead of its own preferred width.
 */
package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.render.RenderState;

public class BodyNode extends Node
{

	public BodyNode()
	{
		super(1, 524320);
	}

	public BodyNode(BodyNode other)
	{
		super(other);
	}
	
	public Node cloneNode()
	{
		return new BodyNode(this);
	}
	
	public String getLogLine(int format, VMRect clipRect, boolean relative, RenderState renderState)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("body");

		if (format == VM.LOGTREEFORMAT_CSV)
			sb.append("\"");
		else
			sb.append(" ");

		sb.append(super.getLogLine(format, clipRect, relative, renderState));
		return sb.toString();
	}

	public void setLayout(int x, int y, int cx, int cy, RenderState renderState)
	{
		if (renderState != null && renderState.isLayoutToViewport())
			cx = Math.max(getScene().getViewport().getViewportWidth() - x, cx);
		super.setLayout(x, y, cx, cy, renderState);
	}
	public VMPoint getPreferredSize(RenderState renderState)
	{

		int cx;
		// Unlike setLayout, this uses the viewport width even when it is smaller than the node's
		// own preferred width.
		if (renderState.isLayoutToViewport())
			cx = getScene().getViewport().getViewportWidth();
		else
			cx = getPreferredSizeX();

		int cy = getPreferredSizeY();

		return new VMPoint(cx, cy);
	}
	public boolean isFullWidth()
	{
		return true;
	}
}
