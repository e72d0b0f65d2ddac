/*
 * Instruction 121, when exec is 9, reads a string through the reader from p1 and stores it with
 * setDrillUpDownContext on the DrillUpDownState. Other exec values are ignored.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.DrillUpDownState;
import com.norbevia.mobile.vm.render.State;

public class INDrillUpDownContext extends INBase
{
    public INDrillUpDownContext()
    {
        super(121, "DrillUpDownContext");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 9:
            {
                // If a state reporting exec 9 is not a DrillUpDownState, this cast throws
                // ClassCastException.
                DrillUpDownState dus = (DrillUpDownState) state;

                String ctx = dus.reader.onReaderLoadString(p1);

                dus.setDrillUpDownContext(ctx);

                break;
            }

            default:
                break;
        }
    }
}
