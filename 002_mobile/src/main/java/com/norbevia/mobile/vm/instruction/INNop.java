/*
 * Instruction 1 does nothing under any exec value and reads no operands, since INLookup returns 0
 * for it.
 */
package com.norbevia.mobile.vm.instruction;

import com.norbevia.mobile.common.CMException;
import com.norbevia.mobile.vm.render.State;

public class INNop extends INBase
{
    public INNop()
    {
        super(1, "Nop");
    }

    public void execute(State state, int p1, int p2) throws CMException
    {
    }
}
