/*
 * Instruction 102 sets one name and value pair on the DrillContextState when exec is 6. Both
 * strings are fetched through the reader, the name from p1 and the value from p2. Other exec
 * values are ignored.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillContextState;
import com.norbevia.mobile.vm.render.State;

public class INDrillParameters extends INBase
{
    public INDrillParameters()
    {
        super(102, "DrillParameter");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 6:
            {
                DrillContextState dcs = (DrillContextState) state;

                // Order matters here: p1 gives the name and p2 the value. INLookup reads both as
                // ints, returning 136 (P1INT plus P2INT) for opcode 102.
                String name = dcs.reader.onReaderLoadString(p1);
                String value = dcs.reader.onReaderLoadString(p2);

                dcs.setDrillParameter(name, value);

                break;
            }

            default:
                break;
        }
    }
}
