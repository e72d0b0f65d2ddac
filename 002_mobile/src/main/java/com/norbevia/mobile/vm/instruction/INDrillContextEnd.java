/*
 * Instruction 109 is the closing partner of opcode 108. With exec value 6 it calls drillContextEnd
 * on the DrillContextState, and with any other exec value it does nothing.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillContextState;
import com.norbevia.mobile.vm.render.State;

public class INDrillContextEnd extends INBase
{
    public INDrillContextEnd()
    {
        super(109, "DrillContextEnd");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 6:
            {
                DrillContextState dcs = (DrillContextState) state;

                // No operands are read, since INLookup returns 0 for opcode 109.
                dcs.drillContextEnd();

                break;
            }

            default:
                break;
        }
    }
}
