/*
 * Starts a new row in the current table during the build pass, ending any cell still open so that
 * the table is the current node when onBuildBeginRow is called.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.node.TableNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INTableRow extends INBase
{
	public INTableRow()
	{
		super(83, "TableRow");
	}

	public void execute(State state, int p1, int p2)
	throws CMException
	{
		BuildState buildState;
		TableNode tableNode;
		
		switch (state.exec)
		{
		case 0:
			buildState = (BuildState)state;
			// Only a table (type 2) or an open cell (type 3) is allowed here, and anything else
			// throws 1202. p1 and p2 are not read.
			switch (buildState.getCurrentNode().getType())
			{
			case 2:
				break;
			
			case 3:
				buildState.popCurrentNode(-1); // implicit cell end			
				break;
				
			default:
				throw new CMException(1202, "TableRow found in bad place");
			}
			
			tableNode = (TableNode)buildState.getCurrentNode();
			tableNode.onBuildBeginRow();
			break;
		}
	}
}
