/*
 * Instruction 66, during exec 0, pushes a new footer-type GroupNode onto the BuildState. The
 * matching INFooterEnd (opcode 67) later pops it. Other exec values leave the build untouched.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.node.GroupNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INFooterBegin extends INBase
{
    public INFooterBegin()
    {
        super(66, "FooterBegin");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 0:
            {
                BuildState bs = (BuildState) state;

                // The push passes true, as the header and explicit group begins also do. INImage
                // is the instruction in this set that passes false.
                bs.pushBuildNode(new GroupNode(GroupNode.GROUPTYPE_FOOTER), true);
                break;
            }

            default:
                break;
        }
    }
}
