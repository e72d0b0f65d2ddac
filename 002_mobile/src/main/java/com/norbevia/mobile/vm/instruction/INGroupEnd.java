/*
 * Instruction 91, during exec 0, pops the BuildState's current node after checking that it is a
 * group node. It throws CMException 1202 "mismatched group end" when it is not.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INGroupEnd extends INBase
{
    public INGroupEnd()
    {
        super(91, "GroupEnd");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 0:
            {
                BuildState bs = (BuildState) state;

                // The check looks at the node type only, so this end also pops a header or footer
                // group. Code 1202 is shared with the header and footer ends; only the message
                // differs.
                if (bs.getCurrentNode().getType() != Node.TYPE_GROUP)
                {
                    throw new CMException(1202, "mismatched group end");
                }
                bs.popCurrentNode(0);
                break;
            }

            default:
                break;
        }
    }
}
