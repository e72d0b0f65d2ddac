/*
 * Instruction 105 sets the drill target's CM path. With exec value 7, it reads a string through
 * the state's reader using p1 and stores it on the DrillTargetState. Other exec values are
 * ignored.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillTargetState;
import com.norbevia.mobile.vm.render.State;

public class INDrillCMPath extends INBase
{
    public INDrillCMPath()
    {
        super(105, "DrillCMPath");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 7:
            {
                DrillTargetState dts = (DrillTargetState) state;

                // INLookup gives opcode 105 the P1INT flag (8), so p1 arrives as a full int and is
                // passed unchanged to onReaderLoadString.
                String cmPath = dts.reader.onReaderLoadString(p1);

                dts.setDrillTargetCMPath(cmPath);

                break;
            }

            default:
                break;
        }
    }
}
