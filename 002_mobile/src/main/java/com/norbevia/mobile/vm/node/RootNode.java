/*
 * Top of a scene's node tree: it binds the scene at construction, always lays out children in a
 * vertical stack with no margin, and labels itself "root" in tree logs. When the CSV log format is
 * requested, it first emits the column header line.
 */
package com.norbevia.mobile.vm.node;

import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.VMRect;
import com.norbevia.mobile.vm.VMScene;
import com.norbevia.mobile.vm.layout.ILayout;
import com.norbevia.mobile.vm.layout.StackLayout;
import com.norbevia.mobile.vm.render.RenderState;

/**
* The scene's root node.
**/

public class RootNode extends Node
{
	/**
	* Constructor
	**/
	public RootNode(VMScene scene)
	{
		// Binds the scene directly at construction instead of taking it from elsewhere.
		super(0, 0);
		setScene(scene);
	}
	
	/**
	* Copy constructor
	**/
	public RootNode(RootNode copy)
	{
		super(copy);
	}
	
	public Node cloneNode()
	{
		return new RootNode(this);
	}
	
	/**
	 * Returns the shared vertical stack instance regardless of the node's style.
	 */
	public ILayout getLayout()
	{
		//root always a stack layout
		return StackLayout.verticalInstance();
	}

	public int getMargin()
	{
		return 0;
	}

	public String getLogLine(int csv, VMRect clipRect, boolean clip, RenderState state)
	{
		StringBuffer sb = new StringBuffer();
		
		//If CSV format, include a header
		if (csv == VM.LOGTREEFORMAT_CSV)
		{
			StringBuffer csvHeader = new StringBuffer();
			csvHeader.append("\"element\",");
			csvHeader.append("\"path\",");
			csvHeader.append("\"rel-top:x\",");
			csvHeader.append("\"rel-top:y\",");
			csvHeader.append("\"size:x\",");
			csvHeader.append("\"size:y\",");
			csvHeader.append("\"abs-top:x\",");
			csvHeader.append("\"abs-top:y\",");
			csvHeader.append("\"intersects\",");
			csvHeader.append("\"text\"");
			
			VM.log(Node.class, 0, csvHeader.toString());
		}
		sb.append("root");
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
}
