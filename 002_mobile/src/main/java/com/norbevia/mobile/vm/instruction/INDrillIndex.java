/*
 * Instruction 101, when exec is 6, stores the number p1 itself as the drill index of the
 * DrillContextState, without reading any string. Other exec values are ignored.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillContextState;
import com.norbevia.mobile.vm.render.State;

public class INDrillIndex extends INBase
{
    public INDrillIndex()
    {
        super(101, "DrillIndex");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 6:
            {
                DrillContextState dcs = (DrillContextState) state;

                // INLookup gives opcode 101 the flag P1INT (8), so p1 is a full int rather than a
                // byte or short.
                dcs.setDrillIndex(p1);

                break;
            }

            default:
                break;
        }
    }
}
