/*
 * Instruction 67, during exec 0, pops the current node of the BuildState. It first requires that
 * node to be a group node and throws CMException 1202 "mismatched footer end" otherwise.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INFooterEnd extends INBase
{
    public INFooterEnd()
    {
        super(67, "FooterEnd");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 0:
            {
                BuildState bs = (BuildState) state;

                // Only Node.TYPE_GROUP is checked, not the kind of group. A header or explicit
                // group therefore passes this test just as a footer does.
                if (bs.getCurrentNode().getType() != Node.TYPE_GROUP)
                {
                    throw new CMException(1202, "mismatched footer end");
                }
                bs.popCurrentNode(0);
                break;
            }

            default:
                break;
        }
    }
}
