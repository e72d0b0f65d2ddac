/*
 * When exec is 0, closes the current node only if it is a block. Any other node type on top throws
 * CMException 1202. A BlockEnd without its begin, or with an inner node still open, fails instead
 * of popping the wrong node.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

/**
 * Closes the current block node while building.
 */
public class INBlockEnd extends INBase
{
    public INBlockEnd()
    {
        super(113, "BlockEnd");
    }

    @Override
    public void execute(State state, int unused1, int unused2)
    throws CMException
    {
        switch(state.exec)
        {
            case 0:
            {
                BuildState buildState = (BuildState)state;
                // The type check runs before the pop, so a body left open inside the block is
                // reported instead of being popped as if it were the block.
                if(buildState.getCurrentNode().getType() == Node.TYPE_BLOCK)
                {
                    buildState.popCurrentNode(0);
                }
                else
                {
                    throw new CMException(1202, "mismatched block end");
                }
                break;
            }
            default:
                break;
        }
    }
}
