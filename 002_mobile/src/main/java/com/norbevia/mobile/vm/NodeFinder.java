/*
 * Looks up nodes in a scene's tree, chiefly table cells. It can also move from the selected cell
 * of one scene to a cell in the table with the same ID in a second scene. Failures are logged
 * under this class and returned as null rather than thrown.
 */
package com.norbevia.mobile.vm;

import com.norbevia.mobile.common.CMStringHelper;
import com.norbevia.mobile.vm.node.CellNode;
import com.norbevia.mobile.vm.node.TableNode;

public class NodeFinder 
	{
	private static final Class CLASS = NodeFinder.class;

    public static Node findNodeByNodePath(VMScene scene, String nodePath)
        {
	    return scene.getRootNode().findNodeFromNodePath(nodePath, 0);
        }
    
	/**
	 * Resolves the ID anywhere under the root and checks the node type before casting. An ID that
	 * names some other kind of node therefore also returns null.
	 */
	public static CellNode findTableCell(VMScene scene, String tableID, int row, int column)
	    {
		Node n = scene.getRootNode().findNodeFromID(tableID);
		// node type 2 is a table
		if (n == null || n.getType() != Node.TYPE_TABLE)
		    {
			VM.log(CLASS, 2, "table '" + tableID + "' not found");
			return null;
		    }
		TableNode table = (TableNode)n;
	    CellNode cell = table.findTableCell(row, column);
		if (cell == null)
			{
			VM.log(CLASS, 2, "failed to find cell " + CMStringHelper.formatPoint(row, column));
			return null;
			}
		else
		    return cell;
	    }
	
	/**
	 * Maps the selected cell of scene to absolute coordinates and finds the cell there in the
	 * same-ID table of otherScene. It then moves dcol columns and afterwards drow rows, one cell
	 * at a time. Returns null if nothing suitable is selected or if any step leaves the table.
	 */
	public static CellNode findOtherTableCell(VMScene scene, VMScene otherScene, int drow, int dcol)
	    {
		Node selection = scene.getSelection().getSelectedNode();
		// node type 3 is a table cell
		if (selection == null || selection.getType() != Node.TYPE_TABLE_CELL)
			{
			VM.log(CLASS, 2, "no table cell selected");
			return null;
			}
		CellNode currentCell = (CellNode) selection;
		// The returned point holds the column in x and the row in y, hence the swapped arguments
		// below.
		VMPoint p = currentCell.getTable().focusToAbsolute(
				currentCell.getRow(),
				currentCell.getColumn()
				);
		// The wouldLog check skips building the message when level 0 is off.
		if (VM.wouldLog(CLASS, 0)) VM.log(CLASS, 0, "old selected cell: " + CMStringHelper.formatPoint(p.x, p.y));
		CellNode newCell = findTableCell(otherScene, currentCell.getTable().getID(), p.y, p.x);
		if (newCell == null)
		    {
			VM.log(CLASS, 3, "failed to find " + CMStringHelper.formatPoint(p.x, p.y));
			return null;
		    }
		
		VMPoint absPos = new VMPoint();
		// Each pass consumes one unit of dcol before any of drow, so columns move first. Moving
		// right or down adds the span, so a merged cell is stepped over: a cell at column 2 with
		// colspan 3 and dcol 1 looks up column 5. Moving left or up steps one from the cell's
		// origin, so the search finds whatever cell covers that position.
		while (true)
		{
			absPos.x = newCell.getColumn();
			absPos.y = newCell.getRow();
			if (dcol > 0 )
			    {
				absPos.x += newCell.getColspan();
				dcol--;
			    }
			else if (dcol < 0)
			    {
				absPos.x--;
				dcol++;
			    }
			else if (drow > 0)
			    {
				absPos.y += newCell.getRowspan();
				drow--;
			    }
			else if (drow < 0)
			    {
				absPos.y--;
				drow++;
			    }
			else
			    break;
			newCell = newCell.getTable().findTableCell(absPos.y, absPos.x);
			if (newCell == null)
			    {
				VM.log(CLASS, 3, "failed to find " + CMStringHelper.formatPoint(absPos.x, absPos.y));
				return null;
			    }
		}
		return newCell;
	    }
	}
