/*
 * Starts a table in the build pass: p1 selects a string loaded through the state's reader, which
 * becomes the table's name, and the new table node is pushed as the current node.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.node.TableNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.RenderState;
import com.norbevia.mobile.vm.render.State;

public class INTableBegin extends INBase
{
	public INTableBegin()
	{
		super(73, "TableBegin");
	}

	public void execute(State state, int p1, int p2)
	throws CMException
	{
		BuildState buildState;
		TableNode tableNode;
		RenderState rstate;
		String name;

		switch (state.exec)
		{
		case 0:
			buildState = (BuildState)state;
			name = buildState.reader.onReaderLoadString(p1);
			// Only the name comes from the operands; the other constructor arguments are fixed at
			// 0 and null. TableRow and TableCell later expect this node, as type 2, on top.
			tableNode = new TableNode(0, null, null, name);
			buildState.pushBuildNode(tableNode, true);
			break;
			
		case 3:
		case 11:
			rstate = (RenderState)state;
			break;
		}
	}
}
