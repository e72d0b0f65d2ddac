/*
 * Passes two freeze counts, taken from p1 and p2, to the current table during the build pass.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.node.TableNode;
import com.norbevia.mobile.vm.render.State;

public class INTableFreeze extends INBase
{
	public INTableFreeze()
	{
		super(82, "TableFreeze");
	}

	public void execute(State state, int p1, int p2)
	throws CMException
	{
		TableNode tableNode;
		
		switch (state.exec)
		{
		case 0:
			// If the current node is not a table, it throws error 1202 before any cast is
			// attempted.
			if (state.getCurrentNode().getType() != Node.TYPE_TABLE)
				throw new CMException(1202, "TableFreeze not in table scope");
			tableNode = (TableNode)state.getCurrentNode();
			// Negative counts are clamped to 0, so (-1, 2) becomes (0, 2).
			p1 = Math.max(p1, 0);
			p2 = Math.max(p2, 0);
			tableNode.setFreeze(p1, p2);
			break;
		}
	}
}
