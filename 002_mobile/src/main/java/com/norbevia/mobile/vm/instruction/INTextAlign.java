/*
 * Sets the current node's horizontal alignment from p1, but only in exec state 2; every other
 * state ignores the instruction.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.render.RenderState;
import com.norbevia.mobile.vm.render.State;

public class INTextAlign extends INBase
{
	public INTextAlign()
	{
		super(88, "TextAlign");
	}

	public void execute(State state, int p1, int p2)
	throws CMException
	{
		RenderState rstate;
		
		switch (state.exec)
		{
		case 2:
			rstate = (RenderState)state;
			// Only the values 0, 1 and 2 are accepted. Any other value, such as 3, is logged at
			// level 2 and leaves the node's alignment unchanged.
			switch (p1)
			{
			case 0:
			case 1:
			case 2:
				rstate.getCurrentNode().setHorizontalAlign(p1);
				break;
				
			default:
				VM.log(CLASS, 2, "invalid text alignment: " + p1);
			}
			break;
		}
	}

	private static Class CLASS = INTextAlign.class;
}

// eof "INTextAlign.java"
