/*
 * Assigns code address ranges to nodes while the node tree is built. pushBuildNode gives each node
 * a start address, taken from the root start, from the current record, or from just after the
 * previous sibling. popCurrentNode closes the node with an end address one past the current
 * record. A next-line request from onBuildNextLine is applied to the next node pushed.
 */
package com.norbevia.mobile.vm.render;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.IVMReader;
import com.norbevia.mobile.vm.Node;

public class BuildState extends State
{
	private int rootStartAddress;
	private boolean nextLineNextNode;

	public BuildState(IVMReader reader, int rootStartAddress)
	{
		super( 0, reader );

		this.rootStartAddress = rootStartAddress;

		nextLineNextNode = false;
	}

	public void onBuildNextLine()
	{
		nextLineNextNode = true;
	}

	public void pushBuildNode( Node node, boolean isBeginNode )
	{
		// The parent is read before the push, so it is the enclosing node and not the new one.
		Node parent = getCurrentNode();
		super.pushCurrentNode( node );

		int startAddress;

		if( parent == null )
		{
			startAddress = rootStartAddress;
		}
		else
		{
			if( isBeginNode )
			{
				startAddress = getCurrentCodeRecord().address;
			}
			else
			{
				int siblingCount = parent.getChildCount();

				if( siblingCount == 0 )
				{
					startAddress = getCurrentCodeRecord().address;
				}
				else
				{
					// A later sibling starts where the previous sibling ended, so the code between
					// siblings belongs to the new node.
					startAddress = parent.getChild( siblingCount - 1 ).getEndAddress();
				}

				// advance past records with opcode 2 that precede the current address
				IVMReader.CodeRecord rec = new IVMReader.CodeRecord();
				// Records with opcode 2, which Executive runs as Call, are skipped while they lie
				// before the current record; a load failure or CMException just stops the
				// skipping.
				try
				{
					while( startAddress < getCurrentCodeRecord().address &&
							reader.onReaderLoadCode( startAddress, rec ) &&
							rec.opcode == 2 )
					{
						++startAddress;
					}
				}
				catch( CMException e )
				{
				}
			}
		}

		if( nextLineNextNode )
		{
			// Style flag 2097152 is cleared only on the one node pushed after onBuildNextLine.
			node.setStyle( 2097152, false );
			nextLineNextNode = false;
		}

		node.onBuildBegin( parent, startAddress );
	}

	@Override
	public void popCurrentNode( int endAddressOffset ) throws CMException
	{
		Node currentNode = getCurrentNode();

		int endAddress = getCurrentCodeRecord().address;

		// The end is exclusive, as in Executive.executeProgram: a current record at 40 with offset
		// 0 gives end 41.
		currentNode.onBuildEnd( endAddress + endAddressOffset + 1 );

		nextLineNextNode = false;

		super.popCurrentNode( endAddressOffset );
	}
}
