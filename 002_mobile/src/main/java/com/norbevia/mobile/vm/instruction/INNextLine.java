/*
 * Instruction 68, during exec 0, calls onBuildNextLine on the BuildState. Under other exec values
 * it does nothing.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.BuildState;
import com.norbevia.mobile.vm.render.State;

public class INNextLine extends INBase
{
    public INNextLine()
    {
        super(68, "NextLine");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
        switch (state.exec)
        {
            case 0:
            {
                BuildState bs = (BuildState) state;

                // INLookup returns 0 for opcode 68, so p1 and p2 are unused.
                bs.onBuildNextLine();
                break;
            }

            default:
                break;
        }
    }
}
