/*
 * Uses the size operand as the render width of the current node in exec states 1 and 2; exec state
 * 0 and any other state do nothing.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.RenderState;
import com.norbevia.mobile.vm.render.State;

public class INSize extends INBase
{
	public INSize()
	{
		super(130, "Size");
	}

	public void execute(State state, int size, int extra)
	throws CMException
	{
		RenderState rstate;

		switch (state.exec)
		{
		case 0:
			// ignore
			break;

		case 1:
		case 2:
			rstate = (RenderState)state;
			// Skipped when there is no current node or when that node is a table, so a table's
			// width is never set by this instruction.
			if (rstate.getCurrentNode() != null
				&& rstate.getCurrentNode().getType() != Node.TYPE_TABLE)
			{
				rstate.setWidth(size);
			}
			break;
		}
	}

}

// eof "INSize.java"
