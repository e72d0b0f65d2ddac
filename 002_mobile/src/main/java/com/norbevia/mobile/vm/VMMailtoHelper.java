package com.norbevia.mobile.vm;

import java.util.Vector;

// ============================================================================

/**
 * Helper class for a VMScene to get all the mailto context contained by
 * cells part of the selected zone.
 */
public class VMMailtoHelper
{
	private static Class CLASS=VMMailtoHelper.class;
 // ------------------------------------------------------------------------

	public VMMailtoHelper( VMScene scene)
	{
		this.scene=scene;
		Node	selectedNode=scene.getSelection().getSelectedNode();
		contexts = new Vector();
		
		// Contexts stay an empty Vector, never null, when nothing is selected or the node lacks
		// that style bit, so callers can iterate without a check.
		if (selectedNode!=null && selectedNode.checkStyle(Node.STYLE_MAILTO))
			contexts=selectedNode.getMailtoContext(scene);
	}
	
	public Vector getContexts()
	{
		// Returns the live Vector, not a copy; changes made by the caller are seen by this helper.
		return contexts;
	}
	
// ------------------------------------------------------------------------

	private VMScene	scene;
	private Vector  contexts;
}
