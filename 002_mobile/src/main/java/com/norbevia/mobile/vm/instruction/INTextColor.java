/*
 * Sets the render text colour from p1, unchanged, in exec states 1, 3 and 11; every other state,
 * including build state 0, ignores it.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.RenderState;
import com.norbevia.mobile.vm.render.State;

public class INTextColor extends INBase
{
	public INTextColor()
	{
		super(86, "TextColor");
	}

	public void execute(State state, int p1, int p2)
	throws CMException
	{
		RenderState rstate;
		
		switch (state.exec)
		{
		case 1:
		case 3:
		case 11:
			rstate = (RenderState)state;
			rstate.setTextColor(p1);
			break;
		}
	}
}

// eof "INTextColor.java"
