/*
 * In the build pass, stores operand p1 through setIndex on the spot node currently being built.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.node.SpotNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INSpotIndex extends INBase {
	public INSpotIndex() {
		super(123, "SpotIndex");
	}

	public void execute(State state, int p1, int p2) throws CMException {
		BuildState buildState;
		Node node;

		switch (state.exec) {
		case 0:
			buildState = (BuildState)state;
			node = buildState.getCurrentNode();
			// Any node type other than a spot makes the instruction a silent no-op, with no
			// exception thrown. The second operand p2 is never read.
			if (node.getType() == Node.TYPE_SPOT) {
				((SpotNode)buildState.getCurrentNode()).setIndex(p1);
				break;
			}
		}
	}

	private static Class CLASS = INSpotIndex.class;
}
