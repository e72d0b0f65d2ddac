/*
 * Instruction 106 adds one named, typed parameter to the current drill target. With exec 7, it
 * loads two strings through the reader, the name from p1 and the type from p2, and passes them to
 * addDrillTargetParameter.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillTargetState;
import com.norbevia.mobile.vm.render.State;

public class INDrillNameType extends INBase
{
    public INDrillNameType()
    {
        super(106, "DrillParamNameType");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 7:
            {
                DrillTargetState dts = (DrillTargetState) state;

                // Both operands are ints, since INLookup returns 136 (P1INT 8 plus P2INT 128) for
                // opcode 106. The order matters: p1 is the name and p2 is the type.
                String name = dts.reader.onReaderLoadString(p1);
                String type = dts.reader.onReaderLoadString(p2);

                dts.addDrillTargetParameter(name, type);
                break;
            }

            default:
                break;
        }
    }
}
