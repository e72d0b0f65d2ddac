package com.norbevia.mobile.vm.layout;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.RenderState;

/**
 * Layout interface.  Layouts can be stacking, flowing, tabular, etc.
 * 
 */
public interface ILayout
{
	/**
	 * Values returned by layoutType() to tell the layout kinds apart.
	 */
	public static final int LAYOUTTYPE_FLOW = 0;
	public static final int LAYOUTTYPE_STACK = 1;
	public static final int LAYOUTTYPE_TABLE = 2;
	
	/**
	 * Lays out a node (and it's children).
	 */
	void layout(Node node, RenderState state, int x, int y) throws CMException;
	
	/**
	 * Some layouts need a two pass layout phase where the first pass lays a table, and the second pass
	 * finishes off the layout plus does the 'transferToRenderRect'.
	 */
	void layout2(Node node, RenderState state, int x, int y) throws CMException;

	/**
	 * Returns the layout type used by this layout.
	 */
	int layoutType();
	
}
