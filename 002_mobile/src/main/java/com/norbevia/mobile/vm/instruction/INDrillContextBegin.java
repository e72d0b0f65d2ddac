/*
 * Instruction 108 opens a drill context by calling drillContextBegin on a DrillContextState when
 * exec is 6, and does nothing otherwise. INLookup lists no operands for 108, so p1 and p2 are
 * unused.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillContextState;
import com.norbevia.mobile.vm.render.State;

public class INDrillContextBegin extends INBase
{
    public INDrillContextBegin()
    {
        super(108, "DrillContextBegin");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 6:
            {
                // If a state with exec 6 is not a DrillContextState, this cast throws
                // ClassCastException.
                DrillContextState dcs = (DrillContextState) state;

                dcs.drillContextBegin();

                break;
            }

            default:
                break;
        }
    }
}
