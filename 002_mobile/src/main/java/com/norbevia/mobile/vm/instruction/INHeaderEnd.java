/*
 * Instruction 70, during exec 0, pops the current node of the BuildState. It first requires that
 * node to be a group node and throws CMException 1202 "mismatched header end" otherwise.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INHeaderEnd extends INBase
{
    public INHeaderEnd()
    {
        super(70, "HeaderEnd");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 0:
            {
                BuildState bs = (BuildState) state;

                // Any group type passes this check, so a header end also pops an open footer or
                // explicit group. Only the message tells the three end instructions apart.
                if (bs.getCurrentNode().getType() != Node.TYPE_GROUP)
                {
                    throw new CMException(1202, "mismatched header end");
                }
                bs.popCurrentNode(0);
                break;
            }

            default:
                break;
        }
    }
}
