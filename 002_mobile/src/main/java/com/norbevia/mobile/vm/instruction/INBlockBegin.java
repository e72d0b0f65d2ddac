/*
 * When exec is 0, casts the state to BuildState and pushes a new BlockNode onto it. INBlockEnd
 * later pops that node only while it is still the current node. All other exec values leave the
 * state untouched.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.node.BlockNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

/**
 * Starts a block node while building.
 */
public class INBlockBegin extends INBase
{
    public INBlockBegin()
    {
        super(112, "BlockBegin");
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
                buildState.pushBuildNode(new BlockNode(), true);
                break;
            }
            default:
                break;
        }
    }
}
