/*
 * Opens a new cell in the current table during the build pass, closing any cell still open first,
 * so cells need no explicit end instruction.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.node.CellNode;
import com.norbevia.mobile.vm.node.TableNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INTableCell extends INBase
{
	public INTableCell()
	{
		super(80, "TableCell");
	}

	public void execute(State state, int p1, int p2)
	throws CMException
	{
		BuildState buildState;
		CellNode cellNode;
		TableNode tableNode;
		int colspan, rowspan;
		
		switch (state.exec)
		{
		case 0:
			
			buildState = (BuildState)state;
			
			colspan = p1;
			rowspan = p2;
			
			// Spans below 1 are raised to 1. For example, p1 = 0 and p2 = 3 give a cell spanning
			// one column and three rows.
			if (colspan < 1)
				colspan = 1;
			if (rowspan < 1)
				rowspan = 1;
			
			switch (buildState.getCurrentNode().getType())
			{
			// Type 2 is the table itself and type 3 is an open cell; the cell is popped so the
			// table is current again before the cast below.
			case 2:
				break;

			case 3:
				buildState.popCurrentNode(-1); // implicit cell end
				break;

			default:
				throw new CMException(1202, "bad cell place");
			}
			
			tableNode = (TableNode)buildState.getCurrentNode();
			cellNode = new CellNode(colspan, rowspan);
			
			// The table may return a cell object other than the one passed in, and the returned
			// one is the one that gets pushed.
			cellNode = tableNode.onBuildBeginCell(cellNode);
			buildState.pushBuildNode(cellNode, true);
			break;
		}
	}
}
