/*
 * Instruction 103 starts a drill target entry. When the state's exec value is 7, it casts the
 * state to DrillTargetState and calls drillTargetBegin. Under any other exec value it does
 * nothing.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillTargetState;
import com.norbevia.mobile.vm.render.State;

public class INDrillBegin extends INBase
{
    public INDrillBegin()
    {
        super(103, "DrillTargetInfoBegin");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 7:
            {
                // If a state reporting exec 7 is not a DrillTargetState, this cast throws
                // ClassCastException.
                DrillTargetState dts = (DrillTargetState) state;

                // No operand is read, which matches the 0 that INLookup returns for opcode 103.
                dts.drillTargetBegin();

                break;
            }

            default:
                break;
        }
    }
}
