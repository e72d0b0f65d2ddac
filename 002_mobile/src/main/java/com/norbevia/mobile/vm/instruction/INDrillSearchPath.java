/*
 * Instruction 107, with exec 7, loads one string from the reader using p1 and passes it to
 * addDrillTargetSearchPath on the DrillTargetState. With any other exec value it does nothing.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillTargetState;
import com.norbevia.mobile.vm.render.State;

public class INDrillSearchPath extends INBase
{
    public INDrillSearchPath()
    {
        super(107, "DrillSearchObject");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 7:
            {
                DrillTargetState dts = (DrillTargetState) state;

                // Opcode 107 has only the P1INT flag (8) in INLookup and no second operand, so p2
                // is unused.
                String searchPath = dts.reader.onReaderLoadString(p1);

                dts.addDrillTargetSearchPath(searchPath);

                break;
            }

            default:
                break;
        }
    }
}
