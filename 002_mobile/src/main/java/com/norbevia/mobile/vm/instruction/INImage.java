/*
 * Instruction 89, during exec 0, adds an ImageNode built from p1. It pushes the node, sets style
 * bits on the ancestors of the current node and on its parent, then pops the current node in the
 * same step.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.node.ImageNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INImage extends INBase
{
    public INImage()
    {
        super(89, "Image");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 0:
            {
                BuildState bs = (BuildState) state;
                // INLookup gives opcode 89 the value 136 (P1INT plus P2INT), but only p1 is used.
                // The push passes false, unlike the group begins, which pass true.
                bs.pushBuildNode(new ImageNode(p1), false);
                // Both style calls run before the pop. Bit 32768 goes to all ancestors of the
                // current node, and 1048576 << 2, which is 4194304, goes to its parent.
                Node.setStyle_AllAncestors(state.getCurrentNode(), 32768, false);
                Node.setStyle_Parent(bs.getCurrentNode(), 1048576 << 2, false);

                bs.popCurrentNode(0);
                break;
            }

            default:
                break;
        }
    }
}
