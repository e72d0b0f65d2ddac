/*
 * Instruction 100, during exec 0, loads a string through the reader using p1 and sets it as the
 * label of the state's current node. Other exec values do nothing.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.State;

public class INLabel extends INBase
{
    public INLabel()
    {
        super(100, "Label");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 0:
            {
                // This works on the base State with no cast; INLookup reads p1 as P1INT (8) for
                // opcode 100.
                String label = state.reader.onReaderLoadString(p1);

                state.getCurrentNode().setLabel(label);
                break;
            }

            default:
                break;
        }
    }
}
