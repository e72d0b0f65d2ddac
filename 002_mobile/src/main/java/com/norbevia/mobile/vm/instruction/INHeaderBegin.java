/*
 * Instruction 69, during exec 0, pushes a header-type GroupNode onto the BuildState. INHeaderEnd
 * (opcode 70) pops it again. Any other exec value is ignored.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.node.GroupNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INHeaderBegin extends INBase
{
    public INHeaderBegin()
    {
        super(69, "HeaderBegin");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 0:
            {
                BuildState bs = (BuildState) state;

                // The push passes true, matching the footer and explicit group begins.
                bs.pushBuildNode(new GroupNode(GroupNode.GROUPTYPE_HEADER), true);
                break;
            }

            default:
                break;
        }
    }
}
