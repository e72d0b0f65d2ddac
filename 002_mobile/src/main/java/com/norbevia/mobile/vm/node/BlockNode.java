/*
 * Block-level node that always counts as full width: its width stretches to the widest of its
 * parent's preferred width, the viewport width (only when it has no parent and the render state
 * lays out to the viewport) and its own preferred width, while its height stays its own preferred
 * height.
 */
package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMPoint;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.render.RenderState;

public class BlockNode extends Node
{

	public BlockNode()
	{
		super(9, 524288);
	}

	public BlockNode(BlockNode other)
	{
		super(other);
	}
	
	public Node cloneNode()
	{
		return new BlockNode(this);
	}
	
	public String getLogLine(int format, VMRect clipRect, boolean relative, RenderState renderState)
	{
		StringBuffer sb = new StringBuffer();

		if (format == VM.LOGTREEFORMAT_CSV)
			sb.append("block\"");
		else
			sb.append("block ");

		sb.append(super.getLogLine(format, clipRect, relative, renderState));
		return sb.toString();
	}
	
	public VMPoint getPreferredSize(RenderState renderState) {
		
		int cx;
		// get cx from parent if any (saves us from having to calculate it ourselves)
		if (getParent() != null)
			cx = getParent().getPreferredSizeX();
		else if (renderState.isLayoutToViewport())
			cx = getScene().getViewport().getViewportWidth();
		else
			cx = getPreferredSizeX();
		// Clamping keeps a block at least as wide as its content: a parent preferred width of 300
		// and an own width of 350 give 350.
		cx = Math.max(cx, getPreferredSizeX());
		
		int cy = getPreferredSizeY();

		return new VMPoint(cx, cy);
	}
	
	public void setLayout(int x, int y, int cx, int cy, RenderState renderState)
	{
		// Layout always starts at the parent's left edge whatever x was passed, and cx is only
		// widened, never narrowed.
		x = 0;
		if (getParent() != null)
			cx = Math.max(getParent().getPreferredSizeX(), cx);
		else if (renderState != null && renderState.isLayoutToViewport())
			cx = Math.max(getScene().getViewport().getViewportWidth(), cx);
		super.setLayout(x, y, cx, cy, renderState);
	}
	public boolean isFullWidth()
	{
		return true;
	}
}
