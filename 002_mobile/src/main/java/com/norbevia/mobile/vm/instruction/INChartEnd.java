/*
 * When exec is 0, closes the current node if it has TYPE_GROUP, first applying style 4194304
 * through Node.setStyle_Parent. Any other node type on top throws CMException 1202. Because only
 * the node type is compared, any group node on top passes the check.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.Node;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

/**
 * Closes the current chart node while building.
 */
public class INChartEnd extends INBase
{
    public INChartEnd()
    {
        super(97, "ChartEnd");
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
    
                if(buildState.getCurrentNode().getType() == Node.TYPE_GROUP)
                {
                    // The style is set before popping because once popCurrentNode runs, the chart
                    // is no longer returned by getCurrentNode.
                    Node.setStyle_Parent(buildState.getCurrentNode(),4194304,false);
                    buildState.popCurrentNode(0);
                }
                else
                {
                    throw new CMException(1202, "mismatched chart end");
                }
                break;
            }
            default:
                break;
        }
    }
}
