/*
 * Closes the spot that SpotBegin opened by popping the current node in the build pass.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.State;

public class INSpotEnd extends INBase
{

	public INSpotEnd()
	{
		super(99, "SpotEnd");
	}

	public void execute(State state, int p1, int p2)
			throws CMException
	{
		switch (state.exec)
		{
		case 0:
			// A current node of any other type means the begin and end instructions do not pair
			// up, so it throws error 1202 instead of popping.
			if (state.getCurrentNode().getType() != Node.TYPE_SPOT)
				throw new CMException(1202, "mismatched spot end");
			state.popCurrentNode(0);
			break;
		}
	}
}
