/*
 * When exec is 0, closes the current node only if it is a body; any other node type on top throws
 * CMException 1202. This catches a BodyEnd that arrives while a block or group opened inside the
 * body is still current.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

/**
 * Closes the current body node while building.
 */
public class INBodyEnd extends INBase
{
    public INBodyEnd()
    {
        super(65, "BodyEnd");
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
                // Checking before popping keeps an unbalanced sequence from removing a node that
                // belongs to another begin instruction.
                if(buildState.getCurrentNode().getType() == Node.TYPE_BODY)
                {
                    buildState.popCurrentNode(0);
                }
                else
                {
                    throw new CMException(1202, "mismatched body end");
                }
                break;
            }
            default:
                break;
        }
    }
}
