/*
 * Instruction 90, during exec 0, pushes an explicit-type GroupNode onto the BuildState. The
 * matching INGroupEnd (opcode 91) later pops it. Other exec values do nothing.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.node.GroupNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INGroupBegin extends INBase
{
    public INGroupBegin()
    {
        super(90, "GroupBegin");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 0:
            {
                BuildState bs = (BuildState) state;

                // This is the same push that the header and footer begins make; only the GroupNode
                // type constant differs.
                bs.pushBuildNode(new GroupNode(GroupNode.GROUPTYPE_EXPLICIT), true);
                break;
            }

            default:
                break;
        }
    }
}
