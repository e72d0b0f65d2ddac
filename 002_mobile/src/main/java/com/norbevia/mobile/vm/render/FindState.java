/*
 * Holds a search string and collects, in order, the nodes that the find pass reports as matches,
 * under state type 4.
 */
package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.vm.IVMReader;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.VM;

import java.util.Vector;

public class FindState extends State
{
	private static final Class CLASS = FindState.class;
	
	private String stringToFind;
	private Vector nodesFound;

	public FindState( IVMReader reader, String stringToFind )
	{
		super( 4, reader );

		// Lower-cased once here, so anything compared against getStringToFind must be lower-cased
		// too.
		this.stringToFind = stringToFind.toLowerCase();

		nodesFound = new Vector();
	}

	public String getStringToFind()
	{
		return stringToFind;
	}

	public void addFoundNode( Node node )
	{
		VM.log( CLASS, 1, "found node: " + node.toString() );

		// Duplicates are not filtered.
		nodesFound.addElement( node );
	}

	public Vector getFoundNodes()
	{
		return nodesFound;
	}
}
