/*
 * Instruction 111, with exec value 6, loads a string through the reader from p1 and passes it to
 * setDrillParameterMun on the DrillContextState. Under any other exec value nothing happens.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillContextState;
import com.norbevia.mobile.vm.render.State;

public class INDrillParamMun extends INBase
{
    public INDrillParamMun()
    {
        super(111, "DrillParameterMun");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 6:
            {
                DrillContextState dcs = (DrillContextState) state;

                // INLookup returns P1INT (8) for opcode 111, so p1 is a full int, and that int
                // goes straight to onReaderLoadString.
                String mun = dcs.reader.onReaderLoadString(p1);

                dcs.setDrillParameterMun(mun);

                break;
            }

            default:
                break;
        }
    }
}
