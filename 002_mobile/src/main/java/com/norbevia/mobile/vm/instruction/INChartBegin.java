/*
 * When exec is 0, pushes a GroupNode of type GROUPTYPE_CHART onto the build state; INChartEnd
 * closes it. Other exec values do nothing. Charts share the GroupNode class with other groups, and
 * the end instruction does not compare this subtype.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.node.GroupNode;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

/**
 * Starts a chart group node while building.
 */
public class INChartBegin extends INBase
{
    public INChartBegin()
    {
        super(96, "ChartBegin");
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
                buildState.pushBuildNode(new GroupNode(GroupNode.GROUPTYPE_CHART), true);
                break;
            }
            default:
                break;
        }
    }
}
