/*
 * Instruction 104 closes the drill target entry opened by opcode 103. It calls drillTargetEnd on a
 * DrillTargetState when exec is 7 and leaves the state untouched for other exec values.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillTargetState;
import com.norbevia.mobile.vm.render.State;

public class INDrillEnd extends INBase
{
    public INDrillEnd()
    {
        super(104, "DrillTargetInfoEnd");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 7:
            {
                DrillTargetState dts = (DrillTargetState) state;

                // Takes no operand, matching the 0 that INLookup returns for opcode 104.
                dts.drillTargetEnd();

                break;
            }

            default:
                break;
        }
    }
}
