/*
 * In the build pass, stores operand p1 through setDownSpot on the spot node currently being built.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.node.SpotNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INSpotDown extends INBase
{
	public INSpotDown()
	{
		super(127, "SpotDown");
	}

	public void execute(State state, int p1, int p2)
			throws CMException
	{
		BuildState buildState;
		Node node;

		switch (state.exec)
		{
		case 0:
			buildState = (BuildState)state;
			node = buildState.getCurrentNode();
			// If the current node is not a spot, the operand is dropped without an error, whereas
			// SpotEnd throws in that case. p2 is not read.
			if (node.getType() == Node.TYPE_SPOT)
			{
				((SpotNode)buildState.getCurrentNode()).setDownSpot(p1);
				break;
			}
		}
	}

	private static Class CLASS = INSpotDown.class;
}
