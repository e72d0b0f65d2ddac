/*
 * Opens a spot node in the build pass at a position given by two fixed-point operands. Each
 * coordinate is clamped into the range 0 to 1, and any value that had to be moved is logged.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.common.CMFixedHelper;
import com.norbevia.mobile.vm.VM;
import com.norbevia.mobile.vm.node.SpotNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INSpotBegin extends INBase
{

	public INSpotBegin()
	{
		super(98, "SpotBegin");
	}

	public void execute(State state, int p1, int p2)
			throws CMException
	{
		switch (state.exec)
		{
		case 0:
			BuildState buildState;
			SpotNode spotNode;

			// p1 and p2 carry x and y as fixed-point values, which are converted to double before
			// the range check.
			double x = CMFixedHelper.fixedToDouble(p1);
			double y = CMFixedHelper.fixedToDouble(p2);

			// cap values to 0-1
			if (x < 0.0 || x > 1.0)
			{
				// For example, a decoded x of 1.5 becomes 1.0 and one of -0.2 becomes 0.0; the log
				// message still shows the decoded value and the raw operand.
				x = x < 0.0 ? 0.0 : 1.0; // value out of range
				String msg = "invalid spot x-coordinate: " +
						CMFixedHelper.fixedToDouble(p1) + " p1: " + p1 + " - setting to " +
						x;
				VM.log(CLASS, 2, msg);
			}
			if (y < 0.0 || y > 1.0)
			{
				y = y < 0.0 ? 0.0 : 1.0; // value out of range
				String msg = "invalid spot y-coordinate: " +
						CMFixedHelper.fixedToDouble(p2) + " p2: " + p2 + " - setting to " +
						y;
				VM.log(CLASS, 2, msg);
			}

			buildState = (BuildState)state;
			spotNode = new SpotNode(x, y);
			// Makes the spot the current node, so the SpotUp, SpotDown, SpotLeft, SpotRight and
			// SpotIndex instructions find it until SpotEnd pops it.
			buildState.pushBuildNode(spotNode, true);
			break;
		}
	}

	private static Class CLASS = INSpotBegin.class;
}
