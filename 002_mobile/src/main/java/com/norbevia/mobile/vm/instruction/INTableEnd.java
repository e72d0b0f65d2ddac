/*
 * Closes the current table in the build pass. An open cell is popped first if there is one, and a
 * style flag is passed to the table's parent before the table itself is popped.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INTableEnd extends INBase
{
	public INTableEnd()
	{
		super(81, "TableEnd");
	}

	public void execute(State state, int p1, int p2)
	throws CMException
	{
		BuildState buildState;	   

		switch (state.exec)
		{
		case 0:
			buildState = (BuildState)state;
			switch (buildState.getCurrentNode().getType())
			{
			case 2:
				// Must run before the pop, because it is given the current node, which is the
				// table only until it is popped. Any other node type throws 1200.
				Node.setStyle_Parent(buildState.getCurrentNode(), 4194304, false);
				buildState.popCurrentNode(0);
				break;

			case 3:
				buildState.popCurrentNode(-1); // pop cell
				Node.setStyle_Parent(buildState.getCurrentNode(), 4194304, false);
				buildState.popCurrentNode(0); // pop table
				break;

			default:
				throw new CMException(1200, "invalid table end");
			}
			break;
		}
	}
}
